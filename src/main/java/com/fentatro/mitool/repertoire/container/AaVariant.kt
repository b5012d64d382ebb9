/*
 * Holds one amino-acid variant that belongs to a parent through parentId, with its sequence,
 * mutations, nucleotide variant count and an optional assignment to a known key. The nested
 * serializer writes the fields in a fixed order, and read must consume them in that same order.
 * The three optional fields are stored as sentinel values so that nulls come back as nulls.
 * withKnownAssignment copies a variant and replaces only its assignment fields.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = AaVariant.SerializerImpl::class)
data class AaVariant(
    val aaVariantKey: String,
    val parentId: String,
    val aaSeq: AminoAcidSequence,
    val aaMutations: Mutations<AminoAcidSequence>,
    val ntVariantCount: Int,
    val knownAaKey: String? = null,
    val aaMutationsToKnown: Int? = null,
    val aaAssignStatus: AssignStatus? = null
) {
    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            o as AaVariant

            output.writeUTF(o.aaVariantKey)
            output.writeUTF(o.parentId)
            output.writeObject(o.aaSeq)
            output.writeObject(o.aaMutations)
            output.writeInt(o.ntVariantCount)

            // absent values are written as an empty string or -1
            output.writeUTF(o.knownAaKey ?: "")
            // A count of 0 is written as is, and read turns any negative value back into null.
            output.writeInt(o.aaMutationsToKnown ?: -1)
            // The enum is stored by ordinal, so changing the order of AssignStatus constants
            // changes what existing data reads back as.
            output.writeInt(o.aaAssignStatus?.ordinal ?: -1)
        }

        @Suppress("UNCHECKED_CAST")
        override fun read(input: MicDataInput): Any {
            val aaVariantKey: String = input.readUTF()
            val parentId: String = input.readUTF()
            val aaSeq: AminoAcidSequence = input.readObject(AminoAcidSequence::class.java) as AminoAcidSequence?
                ?: error("Error on read ${AminoAcidSequence::class}, expected not null, but was null")
            val aaMutations: Mutations<AminoAcidSequence> =
                input.readObject(Mutations::class.java) as Mutations<AminoAcidSequence>?
                    ?: error("Error on read ${Mutations::class}, expected not null, but was null")
            val ntVariantCount: Int = input.readInt()

            // Any empty string comes back as null, including a key that was empty when it was
            // written.
            val knownAaKey = input.readUTF().takeIf { it.isNotEmpty() }
            val aaMutationsToKnown = input.readInt().takeIf { it >= 0 }
            // A non-negative value indexes AssignStatus.values(); for example, 2 yields the third
            // constant.
            val aaAssignStatus = input.readInt().takeIf { it >= 0 }?.let { AssignStatus.values()[it] }

            return AaVariant(aaVariantKey, parentId, aaSeq, aaMutations, ntVariantCount, knownAaKey, aaMutationsToKnown, aaAssignStatus)
        }

    }

    companion object {
        /**
         * The three assignment fields are replaced together, and passing null for one of them
         * clears it; the other five fields are copied unchanged.
         */
        fun withKnownAssignment(variant: AaVariant, knownAaKey: String?, aaMutationsToKnown: Int?, aaAssignStatus: AssignStatus?): AaVariant {
            return AaVariant(variant.aaVariantKey, variant.parentId, variant.aaSeq, variant.aaMutations, variant.ntVariantCount, knownAaKey, aaMutationsToKnown, aaAssignStatus)
        }
    }
}
