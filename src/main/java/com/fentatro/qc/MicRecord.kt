/*
 * Holds a read, its optional search hit, a weight and immediate tag sequences. It turns a
 * SearchResult into a tag sequence that is computed lazily, either by index into the immediate
 * tags or by cutting it from the base sequence using the hit.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.Range
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.pattern.search.MicRecordSerializer

@RecordSerializer(MicRecordSerializer::class)
data class MicRecord(
    val baseSequence: RawRecord?,
    val hit: ReadSearchHit? = null,
    val weight: Long = 1,
    val immediateTags: List<NSequenceWithQuality> = emptyList()
) {
    /**
     * A missing hit throws at once, while a missing base sequence or a bad immediate index fails
     * only when sequence() runs.
     */
    fun resolveSequence(b: SearchResult): SequenceProvider =
        when (b) {
            is ImmediateTagShortcut -> {
                object : SequenceProvider { override fun sequence(): NSequenceWithQuality = immediateTags[b.immediateIndex] }
            }
            is TagShortcut -> {
                val hit = hit ?: throw IllegalStateException("No hit in this result")
                object : SequenceProvider {
                    override fun sequence(): NSequenceWithQuality {
                        val baseSeq = baseSequence!!
                        val qSeq = AbstractPresetBundleRaw.a.a(
                            baseSeq,
                            hit.projection[b.tarInfoByVariantId[hit.variantId].index]
                        ).e()
                        val tagMatch = hit.hits[b.tarInfoByVariantId[hit.variantId].index]
                        // The tag's bounds are taken for the segment the match landed in and
                        // mapped through toPosition into a Range over qSeq.
                        val tagHit = b.tarInfoByVariantId[hit.variantId].bounds[tagMatch.segment]
                        return qSeq.getRange(
                            Range(
                                tagMatch.toPosition(tagHit.start),
                                tagMatch.toPosition(tagHit.end)
                            )
                        )
                    }
                }
            }
        }

    fun withImmediateTags(
        list: List<Pair<Int, NSequenceWithQuality>>
    ): MicRecord =
        copy(immediateTags = immediateTags.toMutableList().apply {
            // Sorting lets out-of-order appends work: with two existing tags, [(3, x), (2, y)]
            // appends y and then x, while index 4 at size 3 throws.
            for ((tagIndex, seq) in list.sortedBy { it.first }) {
                if (tagIndex < size) set(tagIndex, seq)
                else if (tagIndex == size) {
                    add(seq)
                } else throw IllegalArgumentException("Leaves empty immediate tag slots.")
            }
        })
}
