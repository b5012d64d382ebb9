package com.fentatro.core.alignment

import com.fentatro.mitool.pattern.search.LengthAndPositionReport
import com.fentatro.mitool.pattern.search.TagBoundaryKey
import com.fentatro.search.HitCounts
import com.fentatro.search.SearchInfo
import com.fentatro.search.SearchTagBoundaryInfo
import com.fentatro.search.SearchTagRangeInfo

/**
 * Hit statistics of one pattern variant ([variantIndex]) described by [info]: where each tag
 * boundary landed ([positionDistributions], one histogram per boundary of [boundaries]), how long
 * each tag was ([lengthDistributions], one per tag of [tags]) and what the hits cost
 * ([costDistribution]).
 */
class ScoringMatrixIO(info: SearchInfo, private val variantIndex: Int) {
    private val boundaryKeys: List<TagBoundaryKey> = info.boundaries.keys.toList()
    private val tagNames: List<String> = info.pairsByName.keys.toList()

    /** Tag boundaries, in the order of [positionDistributions]. */
    val boundaries: List<SearchTagBoundaryInfo> = boundaryKeys.map { info.boundaries.getValue(it) }

    /** Tags, in the order of [lengthDistributions]. */
    val tags: List<SearchTagRangeInfo> = tagNames.map { info.pairsByName.getValue(it) }

    /** Position histogram of each boundary of [boundaries]. */
    val positionDistributions: List<HitCounts<Int>> = boundaries.map { HitCounts() }

    /** Length histogram of each tag of [tags]. */
    val lengthDistributions: List<HitCounts<Int>> = tags.map { HitCounts() }

    /** Histogram of the rounded hit costs. */
    val costDistribution: HitCounts<Int> = HitCounts()

    /** The statistics collected so far, as a report. */
    fun toReport(): LengthAndPositionReport {
        val costs = costDistribution.snapshot()
        return LengthAndPositionReport(
            boundaryKeys.withIndex().associate { (i, key) -> key to positionDistributions[i].snapshot() },
            tagNames.withIndex().associate { (i, name) -> name to lengthDistributions[i].snapshot() },
            costs,
            mapOf(variantIndex to costs.values.sum())
        )
    }
}
