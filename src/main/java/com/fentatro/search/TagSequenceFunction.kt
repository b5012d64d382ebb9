/*
 * Reads one tag's sequence value from each record by the index stored in its tag info.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo

class TagSequenceFunction(private val tagInfo: TagInfo) : (MicRecord) -> NSequenceWithQuality? {
    override fun invoke(record: MicRecord): NSequenceWithQuality? {
        // Throws if the slot is null or holds a different value type.
        val tagValue = record.tags.values[tagInfo.index]!! as SequenceQualityTagValue
        return tagValue.data
    }
}
