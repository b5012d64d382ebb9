/*
 * Records one weighted sequence fragment that is aligned to a parent and linked to it by parentId,
 * together with its read sequence and quality, its tag tuple and its weight. The nested serializer
 * writes the five fields in a fixed order, and read pulls them back in exactly that order, because
 * the stream carries no field names. A reordering on one side would misread every field that
 * follows.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.search.Alignment
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = AlignedFragment.SerializerImpl::class)
data class AlignedFragment(
    val parentId: String, val alignment: Alignment<NucleotideSequence>,
    val seq: NSequenceWithQuality,
    val tags: TagTuple,
    val weight: Long
) {

    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            o as AlignedFragment

            output.writeUTF(o.parentId)
            // The alignment, sequence and tags go through writeObject, so their own encodings come
            // from whatever serializers are registered for those types.
            output.writeObject(o.alignment)
            output.writeObject(o.seq)
            output.writeObject(o.tags)
            output.writeLong(o.weight)
        }

        @Suppress("UNCHECKED_CAST")
        override fun read(input: MicDataInput): Any {
            val parentId: String = input.readUTF()
            // The cast cannot check the generic parameter at runtime, and a null alignment stops
            // reading with an error.
            val alignment: Alignment<NucleotideSequence> =
                input.readObject(Alignment::class.java) as Alignment<NucleotideSequence>?
                    ?: error("Error on read ${Alignment::class}, expected not null, but was null")
            val seq: NSequenceWithQuality = input.readObject(NSequenceWithQuality::class.java) as NSequenceWithQuality?
                ?: error("Error on read ${NSequenceWithQuality::class}, expected not null, but was null")
            val tags: TagTuple = input.readObject(TagTuple::class.java) as TagTuple?
                ?: error("Error on read ${TagTuple::class}, expected not null, but was null")
            // The weight is a Long on both sides and must stay writeLong/readLong to keep the byte
            // layout in step.
            val weight: Long = input.readLong()

            return AlignedFragment(parentId, alignment, seq, tags, weight)
        }

    }
}
