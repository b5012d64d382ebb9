/*
 * Supplies a two-column search result plus static helpers that turn read search plans and per-read
 * search results into tag metadata. Signed offsets pick one read each, with negative values taking
 * the reverse complement. buildTagsInfo gathers tag names from a plan into numbered TagInfo
 * entries, and buildHitsForTag pulls one tag's left and right boundaries out of every variant of
 * each read's results.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.pattern.search.TagBoundaryKey
import com.fentatro.mitool.pattern.syntax.Side
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo

class ReadSearchHelper(
    private val tagKey: DatabaseEntry<*>,
    private val index: Int
) : SearchResult {
    override fun getColumnNames(): List<String> =
        listOf(tagKey.name, index.toString())

    companion object {
        // Offsets are one-based and signed: offset 2 yields reads[1] unchanged, offset -1 yields
        // reads[0] passed through mapNullable with reverseComplement, and 0 is rejected.
        fun getBoundary(reads: ReadSequences, offset: Int): AlignedHit = if (offset > 0)
            reads[offset - 1]
        else if (offset < 0)
            reads[-offset - 1].mapNullable(::reverseComplement)
        else
            throw IllegalArgumentException()

        // Needs exactly one offset per read, so 3 reads need 3 offsets; repeated or reordered
        // offsets pass, since each is resolved on its own.
        fun getBoundaries(reads: ReadSequences, offsets: List<Int>): List<AlignedHit> =
            if (reads.size != offsets.size)
                throw IllegalArgumentException()
            else offsets.map { getBoundary(reads, it) }

        fun buildTagsInfo(plan: ReadSearchPlan): TagsInfo {
            // A set, so a tag named in several plans or search infos gets one entry and one id.
            val tags: MutableSet<String> = mutableSetOf()
            for (p in plan.plans) {
                for (i in p.searchInfos) {
                    for (k in i) {
                        tags += k.pairsByName.keys
                    }
                }
            }
            // Sorted by tag type, then by name. Names for which TagType.findByName gives null count as
            // Technical. Ids come from the sorted position, so the same tag set always gets the
            // same ids.
            val tagList = tags.sortedWith(
                compareBy(
                    { TagType.findByName(it) ?: TagType.Technical },
                    { it }
                )
            )
            return TagsInfo(
                0,
                tagList.mapIndexed { id, tag ->
                    TagInfo(
                        TagType.findByName(tag) ?: TagType.Technical,
                        TagValueType.SequenceAndQuality,
                        tag,
                        id
                    )
                }
            )
        }

        fun buildHitsForTag(
            searchResults: List<List<List<SearchInfo>>>,
            tagName: String
        ): ReadTagShortcut {
            return ReadTagShortcut(
                searchResults.map { r ->
                    val queryIdx = r.indexOfFirst {
                        // For each read, the chosen query is the first whose first variant has a
                        // left boundary for the tag; an empty variant list makes first() throw.
                        it.first().boundaries.containsKey(TagBoundaryKey(tagName, Side.Left))
                    }
                    if (queryIdx == -1)
                        throw IllegalArgumentException("Unknown tag name: $tagName")
                    // Every variant of the chosen query must carry both boundaries of the tag, or
                    // the !! lookups throw.
                    ReadVariantTagInfo(
                        queryIdx,
                        r[queryIdx].map { SearchTagRangeInfo(
                            it.boundaries[TagBoundaryKey(tagName, Side.Left)]!!,
                            it.boundaries[TagBoundaryKey(tagName, Side.Right)]!!
                        ) }
                    )
                }
            )
        }

        private fun reverseComplement(quality: NSequenceWithQuality): NSequenceWithQuality =
            quality.reverseComplement
    }
}
