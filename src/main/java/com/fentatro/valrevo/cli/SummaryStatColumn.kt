/*
 * Formats the summary statistics of a result's gene variant into a text cell, converting them to
 * standard stats first.
 */
package com.fentatro.valrevo.cli

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.search.AlleleStatistics

class SummaryStatColumn(
    private val allelesStatistics: AlleleStatistics
) : Function1<AlleleSearchResult, String> {
    override fun invoke(result: AlleleSearchResult): String {
        val stats = allelesStatistics.get(result.gene.name).summaryStats
        // With zero observations the cell stays empty rather than formatting statistics over no
        // data.
        if (stats.n == 0L)
            return ""
        return AbstractPresetBundleRaw.format(ValreVoCommandReport.StandardStats.from(stats))
    }
}
