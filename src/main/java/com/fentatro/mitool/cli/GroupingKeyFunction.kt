/*
 * Maps a record to the keys of its grouping tags, in groupingTags order, for use as its group key.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.search.Rank

class GroupingKeyFunction(
    private val groupingTags: List<TagInfo>
) : (MicRecord) -> List<Rank> {

    override fun invoke(micRecord: MicRecord): List<Rank> {
        return groupingTags.map { micRecord.tags.values[it.index].key() }
    }
}
