@file:JvmName("ReportTexts")

package com.fentatro.search

import com.fentatro.mitool.pattern.search.ReadVariantReport
import com.fentatro.util.FormatUtils

// Text helpers of the distribution reports (parse, consensus): count maps keyed by a value such as
// a length or a cost, merged and printed with the groups a CumulativeSelector picks.

fun mergeCounts(map1: Map<Int, Long>, map2: Map<Int, Long>): Map<Int, Long> {
    // A key missing from one map counts as zero. For example, {1:2} and {1:3, 2:1} give
    // {1:5, 2:1}.
    return (map1.keys + map2.keys).associateWith { (map1[it] ?: 0) + (map2[it] ?: 0) }
}

fun <K> mergeNestedCounts(
    map1: Map<K, Map<Int, Long>>,
    map2: Map<K, Map<Int, Long>>,
): Map<K, Map<Int, Long>> {
    return (map1.keys + map2.keys).associateWith {
        mergeCounts(
            map1[it] ?: emptyMap(),
            map2[it] ?: emptyMap()
        )
    }
}

fun <K, V> entriesToPairs(set: Set<Map.Entry<K, V>>) = set.map { it.key to it.value }

fun <T : Comparable<T>> appendCountReport(
    map: Map<T, Long>,
    s: String,
    b: StringBuilder,
    e: CumulativeSelector,
) = b.apply {
    // A single group prints just its key with no counts. An empty map goes to the other
    // branch and prints only a newline.
    if (map.size == 1) {
        append(" ${map.entries.first().key}\n")
    } else {
        append('\n')
        val total = map.values.sum().toDouble()
        var reportedSum: Long = 0
        // Unlike the cumulative report, this running sum adds only the groups that are
        // reported.
        for ((reportedGroup, reportedPoint) in e.groupRanges(entriesToPairs(map.entries))) {
            reportedSum += reportedPoint
            append("$s$reportedGroup: + $reportedPoint (${FormatUtils.percent(reportedPoint, total)}) = $reportedSum (${FormatUtils.percent(reportedSum, total)})\n")
        }
    }
}

fun <T : Comparable<T>> formatCountReport(map: Map<T, Long>, s: String, e: CumulativeSelector) =
    appendCountReport(map, s, StringBuilder(), e)


fun <T : Comparable<T>> appendCumulativeReport(
    map: Map<T, Long>,
    s: String,
    b: StringBuilder,
    e: CumulativeSelector,
) = b.apply {
    if (map.size == 1) {
        append(" ${map.entries.first().key}\n")
    } else {
        append('\n')
        val total = map.values.sum().toDouble()
        // The null seed gives the fold a previous running total to read and is removed by
        // drop(1). Totals are computed before selection, so each one covers all smaller
        // groups, selected or not. For example, counts 3 and 5 become (3, 3) and (5, 8).
        val initialValue: Pair<T?, Pair<Long, Long>> = null to Pair(0L, 0L)
        // each group carries its own count and the running total up to it
        map.entries
            .let { entriesToPairs(it) }
            .sortedBy { it.first }
            .fold(listOf(initialValue)) { l, (group, v) ->
                l + (group to Pair(v, l.last().second.second + v))
            }
            .drop(1)
            .let { e.selectByWeight(it) { it.first as Long } }
            .sortedBy { it.first }
            .forEach { (reportedGroup, reportedPoint) ->
                append("$s$reportedGroup: + ${reportedPoint.first} (${FormatUtils.percent(reportedPoint.first, total)}) = ${reportedPoint.second} (${FormatUtils.percent(reportedPoint.second, total)})\n")
            }
    }
}

fun appendVariantReports(
    variants: List<ReadVariantReport>, s: String, b: StringBuilder,
    e: CumulativeSelector,
) = b.apply {
    if (variants.isEmpty()) {
        append("empty")
    } else {
        // The aggregate is printed only when there is more than one variant to combine.
        if (variants.size > 1) {
            variants
                .map { it.agg }
                .reduce { acc, report -> acc + report }
                .format(s, this, e)
        }
        e.indexAndSelect(variants) { it.sum }
            .forEach { (variantIdx, variantReport) ->
                if (variantReport.sum != 0L) {
                    this.append("${s}For variant $variantIdx:\n")
                    variantReport.format("$s  ", this, e)
                }
            }
    }
}

// Receiver forms of the helpers above, as the length reports call them.

@JvmName("mergeCountsWith")
fun Map<Int, Long>.mergeCounts(other: Map<Int, Long>): Map<Int, Long> = mergeCounts(this, other)

@JvmName("mergeNestedCountsWith")
fun <K> Map<K, Map<Int, Long>>.mergeNestedCounts(other: Map<K, Map<Int, Long>>): Map<K, Map<Int, Long>> =
    mergeNestedCounts(this, other)

/** Same as [entriesToPairs]. */
fun <K, V> Set<Map.Entry<K, V>>.toPairs(): List<Pair<K, V>> = entriesToPairs(this)

@JvmName("appendCountReportTo")
fun <T : Comparable<T>> Map<T, Long>.appendCountReport(s: String, b: StringBuilder, e: CumulativeSelector) =
    appendCountReport(this, s, b, e)

@JvmName("appendCumulativeReportTo")
fun <T : Comparable<T>> Map<T, Long>.appendCumulativeReport(s: String, b: StringBuilder, e: CumulativeSelector) =
    appendCumulativeReport(this, s, b, e)
