package com.fentatro.core.alignment

import com.fentatro.mitool.pattern.search.LengthAndPositionReport
import com.fentatro.mitool.pattern.search.TagBoundaryKey
import com.fentatro.search.HitCounts
import com.fentatro.search.SearchInfo
import com.fentatro.search.SearchTagBoundaryInfo
import com.fentatro.search.SearchTagRangeInfo

/**
 * Hit statistics of one pattern variant ([variantIndex]) described by [info]: where each tag
 * boundary landed ([c], one histogram per boundary of [a]), how long each tag was ([d], one per tag
 * of [b]) and what the hits cost ([e]).
 */
class ScoringMatrixIO(info: SearchInfo, private val variantIndex: Int) {
    private val boundaryKeys: List<TagBoundaryKey> = info.boundaries.keys.toList()
    private val tagNames: List<String> = info.pairsByName.keys.toList()

    /** Tag boundaries, in the order of [c]. */
    val a: List<SearchTagBoundaryInfo> = boundaryKeys.map { info.boundaries.getValue(it) }

    /** Tags, in the order of [d]. */
    val b: List<SearchTagRangeInfo> = tagNames.map { info.pairsByName.getValue(it) }

    /** Position histogram of each boundary of [a]. */
    val c: List<HitCounts<Int>> = a.map { HitCounts() }

    /** Length histogram of each tag of [b]. */
    val d: List<HitCounts<Int>> = b.map { HitCounts() }

    /** Histogram of the rounded hit costs. */
    val e: HitCounts<Int> = HitCounts()

    /** The statistics collected so far, as a report. */
    fun a(): LengthAndPositionReport {
        val costs = e.snapshot()
        return LengthAndPositionReport(
            boundaryKeys.withIndex().associate { (i, key) -> key to c[i].snapshot() },
            tagNames.withIndex().associate { (i, name) -> name to d[i].snapshot() },
            costs,
            mapOf(variantIndex to costs.values.sum())
        )
    }
}
