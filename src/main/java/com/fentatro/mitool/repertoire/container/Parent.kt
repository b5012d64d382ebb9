/*
 * Describes a parent nucleotide sequence with an id, string metadata, a Scheme, an optional
 * complete feature name and named regions, and serializes it field by field. The writer registers
 * the sequence as a known reference right after writing it, and the reader does the same right
 * after reading it, so both sides register it at the same point in the stream.
 * withSchemeAndRegions and the two-argument constructor build copies or defaults and do not
 * involve the serializer.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.ParentRegion
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = Parent.SerializerImpl::class)
data class Parent(
    val id: String,
    val seq: NucleotideSequence,
    internal val metadata: Map<String, String>,
    internal val scheme: Scheme,
    val completeFeatureName: String?,
    val regions: List<ParentRegion>,
) {

    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            o as Parent

            output.writeUTF(o.id)

            // the sequence is written and then registered as a known reference
            output.writeObject(o.seq)
            // This matches the putKnownReference call in read, which comes right after the
            // sequence is read, keeping the two sides in step.
            output.putKnownReference(o.seq)

            // metadata
            output.writeInt(o.metadata.size)
            for ((key, value) in o.metadata) {
                output.writeUTF(key)
                output.writeUTF(value)
            }
            // Stored by ordinal and read back through Scheme.values().
            output.writeInt(o.scheme.ordinal)
            // A null name is written as an empty string, and read maps the empty string back to
            // null.
            output.writeUTF(o.completeFeatureName ?: "")
            output.writeInt(o.regions.size)
            o.regions.forEach { r ->
                output.writeUTF(r.name)
                output.writeInt(r.begin)
                output.writeInt(r.end)
            }
        }

        override fun read(input: MicDataInput): Any {
            val parentId: String = input.readUTF()
            val seq = input.readObject(NucleotideSequence::class.java) as NucleotideSequence?
                ?: error("Error on read ${NucleotideSequence::class}, expected not null, but was null")
            input.putKnownReference(seq)
            val metadata: Map<String, String> = buildMap {
                val metaSize = input.readInt()
                for (i: Int in 0 until metaSize) {
                    // The key is read before the value because arguments are evaluated left to
                    // right; a repeated key keeps the last value read.
                    put(input.readUTF(), input.readUTF())
                }
            }
            val scheme = Scheme.values()[input.readInt()]
            val completeFeatureName = input.readUTF().takeIf { it.isNotEmpty() }
            val regionsSize = input.readInt()
            val regions = (0 until regionsSize).map {
                // Left-to-right argument evaluation matches the write order of name, begin and
                // end.
                ParentRegion(input.readUTF(), input.readInt(), input.readInt())
            }
            return Parent(parentId, seq, metadata, scheme, completeFeatureName, regions)
        }
    }

    companion object {
        fun withSchemeAndRegions(parent: Parent, scheme: Scheme, completeFeatureName: String?, regions: List<ParentRegion>): Parent {
            return Parent(parent.id, parent.seq, parent.metadata, scheme, completeFeatureName, regions)
        }
    }

    /**
     * Builds a parent with no metadata, Scheme.none, no feature name and no regions.
     */
    constructor(id: String, seq: NucleotideSequence) : this(
        id,
        seq,
        emptyMap(),
        Scheme.none,
        null,
        emptyList()
    )
}
