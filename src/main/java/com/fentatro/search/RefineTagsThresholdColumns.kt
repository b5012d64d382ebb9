/*
 * Creates one effective-threshold column per operator position that is histogram-based in any
 * refine-tags report. Positions are collected from every RefineTagsAndSortReport, merged,
 * deduplicated and sorted, and each one then becomes a column named
 * refineTags.<index>.effectiveThreshold backed by OperatorThresholdColumn.
 */
package com.fentatro.search

import com.fentatro.mitool.refinement.gfilter.GenericHistOpReport
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.mitool.refinement.gfilter.MultiHistOpReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport

class RefineTagsThresholdColumns : (ExportParameters) -> List<ColumnDescriptor<ReportList>> {
    override fun invoke(p1: ExportParameters): List<ColumnDescriptor<ReportList>> {
        return with(ReportsHolder) {
            // A report whose filter report is not a GroupFilterReport contributes no indices.
            // Equal positions from different reports merge into one column: histogram operators at
            // 0 and 2 in one report and at 2 and 3 in another yield columns 0, 2 and 3.
            p1.all<RefineTagsAndSortReport>().map { report ->
                val groupFilterReport = (report.correctionReport.filterReport as? GroupFilterReport) ?: return@map emptyList<Int>()
                // keep indices of histogram-based operators only
                groupFilterReport.operatorReports.mapIndexed { index, o ->
                    val op = o.operatorReport
                    if (op is MultiHistOpReport || op is GenericHistOpReport) {
                        index
                    } else {
                        null
                    }
                }.filterNotNull()
            }
                    .flatten()
                    .distinct()
                    .sorted()
                    .map { columnIndex ->
                        ColumnDescriptor.create("refineTags.$columnIndex.effectiveThreshold",
                                OperatorThresholdColumn(columnIndex))
                    }
        }
    }
}
