/*
 * Describes one nucleotide variant of a parent sequence: its sequence, mutations against the
 * parent, read and molecule counts, and optional amino-acid and known-segment annotations. The
 * serializer flattens every nullable field into a sentinel value: -1 for numbers, an empty string
 * for text and the ordinal for the enum. read reverses each mapping in the same field order that
 * write uses, so adding or reordering fields changes the stored layout.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = Variant.SerializerImpl::class)
data class Variant(
    // Variant ID
    val variantKey: String,
    // Parent id
    val parentId: String,
    // NT sequence
    val ntSeq: NSequenceWithQuality,
    // NT mutations to parent
    val ntMutations: Mutations<NucleotideSequence>,
    // Number of reads spanning this variant
    val readCount: Long,
    // (UMI-basd) Number of molecules spanning this variant
    val moleculeCount: Long?,

    // AA change
    val aaVariantKey: String? = null,
    val frameShift: Boolean = false,
    val aaMutationsExceeded: Boolean = false,

    // Known segment key
    val knownNtKey: String? = null,
    // Number of mutations to reference sequence
    val nMutationsToKnown: Int? = null,
    // Assign status
    val assignStatus: AssignStatus? = null,
    // Known AA key
    val knownAaKey: String? = null
) {

    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            value as Variant
            output.writeUTF(value.variantKey)
            output.writeUTF(value.parentId)
            output.writeObject(value.ntSeq)
            output.writeObject(value.ntMutations)
            output.writeLong(value.readCount)
            // A null molecule count is stored as -1. On read, any negative value becomes null, so
            // null goes to -1 and back to null.
            output.writeLong(value.moleculeCount ?: -1L)

            // A null key is stored as an empty string, so a key that really is empty also reads
            // back as null.
            output.writeUTF(value.aaVariantKey ?: "")
            output.writeBoolean(value.frameShift)
            output.writeBoolean(value.aaMutationsExceeded)

            output.writeUTF(value.knownNtKey ?: "")
            output.writeInt(value.nMutationsToKnown ?: -1)
            // The status is stored by ordinal, so reordering the AssignStatus constants changes
            // what stored data decodes to.
            output.writeInt(value.assignStatus?.ordinal ?: -1)
            output.writeUTF(value.knownAaKey ?: "")
        }

        /**
         * readObject yields a Mutations with no element type, so the cast to
         * Mutations<NucleotideSequence> below is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun read(input: MicDataInput): Any {
            val variantKey = input.readUTF()
            val parentId = input.readUTF()
            val ntSeq = input.readObject(NSequenceWithQuality::class.java)
                ?: error("Error on read ${NSequenceWithQuality::class}, expected not null, but was null")
            val ntMutations = (input.readObject(Mutations::class.java)
                ?: error("Error on read ${Mutations::class}, expected not null, but was null")) as Mutations<NucleotideSequence>
            val readCount = input.readLong()
            val moleculeCount = input.readLong().let { if (it >= 0) it else null }

            val aaVariantKey = input.readUTF().ifEmpty { null }
            val frameShift = input.readBoolean()
            val aaMutationsExceeded = input.readBoolean()

            val knownNtKey = input.readUTF().ifEmpty { null }
            val nMutationsToKnown = input.readInt().let { if (it >= 0) it else null }
            // An ordinal outside the current AssignStatus values throws
            // ArrayIndexOutOfBoundsException here instead of returning null.
            val assignStatus = input.readInt().let { if (it >= 0) AssignStatus.values()[it] else null }
            val knownAaKey = input.readUTF().ifEmpty { null }
            return Variant(
                variantKey, parentId, ntSeq, ntMutations, readCount, moleculeCount,
                aaVariantKey, frameShift, aaMutationsExceeded,
                knownNtKey, nMutationsToKnown, assignStatus, knownAaKey
            )
        }
    }
}
