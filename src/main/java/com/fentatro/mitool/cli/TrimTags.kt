/*
 * Builds a new record in which each tag whose index is in tagsToTrim has its sequence-with-quality
 * passed through the given trimming function. All other tag values are reused as they are.
 */
package com.fentatro.mitool.cli

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.search.SequenceQualityTagValue

/** Trims the sequences of the selected tags, returning a new record. */
internal class TrimTags(private val tagsToTrim: Set<Int>) :
    (MicRecord, (NSequenceWithQuality) -> NSequenceWithQuality) -> MicRecord {
    override fun invoke(r: MicRecord, t: (NSequenceWithQuality) -> NSequenceWithQuality): MicRecord {
        val tagValues = r.tags.values
        // Each index in tagsToTrim must hold a non-null SequenceQualityTagValue, or the !! or the
        // cast throws. Indexes past the tag count are ignored, so with {1} and three tags only tag
        // 1 is rebuilt.
        val trimmed = Array(tagValues.size) { i ->
            if (i in tagsToTrim)
                (tagValues[i]!! as SequenceQualityTagValue)
                    .let { SequenceQualityTagValue(t(it.data)) }
            else
                tagValues[i]
        }
        return r.withTags(TagTuple(trimmed))
    }
}
