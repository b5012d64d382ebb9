package com.fentatro.mitool.stats

import com.fentatro.search.OccurrencesSelector
import com.fentatro.search.Rank
import com.fentatro.search.RankKeySelector
import com.fentatro.search.TagStats
import com.fentatro.search.TagStatsValuesSelector
import com.fentatro.search.UniqueCountSelector
import com.fentatro.search.UniqueTagStats

/**
 * Writes the tag-stat table: a header of the [tags] names, `count` and `weight`, then one row per
 * tag-value combination of [counts], by count descending (ties by the values), the first [top]
 * rows only if given. [progress] gets the fraction of rows written.
 */
fun writeTagStatReport(
    counts: Map<List<Rank>, TagStats>,
    out: Appendable,
    tags: List<String>,
    top: Int?,
    progress: (Double) -> Unit
) {
    out.append((tags + listOf("count", "weight")).joinToString("\t")).append('\n')
    val rows = counts.entries
        .map { (key, stats) -> java.util.AbstractMap.SimpleEntry(key.map { it.toString() }, stats) }
        .sortedWith(TagStatReportThenBy(TagStatReportCompareByDescending(OccurrencesSelector)))
        .let { if (top != null) it.take(top) else it }
    rows.forEachIndexed { i, (key, stats) ->
        out.append((key + TagStatsValuesSelector(stats).map { it.toString() }).joinToString("\t")).append('\n')
        progress((i + 1).toDouble() / rows.size)
    }
}

/**
 * Writes the tag-stat table with distinct counts: a header of the [tags] names, `count`, `weight`
 * and `unique_<moleculeTag>`, then one row per group of [groups] in their order, or, with [top],
 * the [top] groups with most distinct values (ties by the values).
 */
fun writeUniqueTagStatReport(
    groups: Sequence<Pair<List<Rank>, UniqueTagStats>>,
    out: Appendable,
    tags: List<String>,
    moleculeTag: String,
    top: Int?
) {
    out.append((tags + listOf("count", "weight", "unique_$moleculeTag")).joinToString("\t")).append('\n')
    val rows = if (top == null) groups
    else groups.sortedWith(compareByDescending(UniqueCountSelector).thenBy(RankKeySelector)).take(top)
    for ((key, stats) in rows)
        out.append((key.map { it.toString() } + listOf(stats.occurrences, stats.totalWeight, stats.uniqueCount))
            .joinToString("\t")).append('\n')
}
