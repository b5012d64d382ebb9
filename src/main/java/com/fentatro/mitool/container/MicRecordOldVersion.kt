/*
 * Holds a record in an older stored layout: optional base reads, an optional search hit, a weight
 * and immediate tag sequences, with a serializer that reads that layout back. The SequenceSource
 * implementations pull one target's sequence out of such a record.
 */
package com.fentatro.mitool.container

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.ReadSearchHit
import com.fentatro.search.ReadSequences
import com.fentatro.search.SearchHit2
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MicRecordOldVersion.SerializerImpl::class)
data class MicRecordOldVersion(
    val baseSequence: ReadSequences?,
    val hit: ReadSearchHit?,
    val weight: Long,
    val immediateTags: List<NSequenceWithQuality>
) {
    class SerializerImpl : TagValueSerializer {
        override fun hasFixedSize() = true

        override fun isNullable() = false

        override fun write(output: MicDataOutput, value: Any) {
            value as MicRecordOldVersion
            throw UnsupportedOperationException()
        }

        /**
         * Fields are read in stream order (base sequence, weight, hit, tags), which differs from
         * the constructor order; reordering these reads would misparse the data.
         */
        override fun read(input: MicDataInput): MicRecordOldVersion {
            val baseSequence: ReadSequences? = input.readObject()

            val weight = input.readLong()

            // A leading boolean marks whether a hit is present; when true, the score, the
            // projection list and the sub-hits follow, and each list is prefixed by its length.
            val hit: ReadSearchHit? = if (input.readBoolean()) {
                val totalScore = input.readInt()
                val projectionSize = input.readInt()
                val projection = ArrayList<Int>(projectionSize)
                for (i in 0 until projectionSize)
                    projection.add(input.readInt())
                val hitsSize = input.readInt()
                val hits = ArrayList<SearchHit2>(hitsSize)
                for (i in 0 until hitsSize)
                    hits.add(input.readObject())
                ReadSearchHit(totalScore, projection, hits)
            } else null

            val tagsSize = input.readInt()
            val tags = ArrayList<NSequenceWithQuality>(tagsSize)
            for (i in 0 until tagsSize)
                tags.add(input.readObject())

            return MicRecordOldVersion(baseSequence, hit, weight, tags)
        }
    }

    interface SequenceSource {
        val sequence: NSequenceWithQuality
    }
}
