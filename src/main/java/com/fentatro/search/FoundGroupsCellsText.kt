/*
 * Renders the number of cell barcodes with found groups from the first AssembleCellsReport in the
 * bundle as text. A grouper report of another type than
 * SingleCellGroupingReportByOverlappingCellIds shows as "0". A JacksonException shows as "Can't
 * parse report".
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds

class FoundGroupsCellsText : Function2<CalcContext, CommandReports.ReportBundle, String> {
    override fun invoke(calcContext: CalcContext, bundle: CommandReports.ReportBundle): String =
        with(calcContext) {
            with(bundle) {
                // A null from ifNotEmpty becomes an empty string through the trailing fallback, so
                // the text is never null.
                reports
                    .filterIsInstance<AssembleCellsReport>().let { assembleCellsReport ->
                        assembleCellsReport
                            .ifNotEmpty {
                                try {
                                    ((this
                                        .first()
                                        .grouperReport as? SingleCellGroupingReportByOverlappingCellIds)
                                        ?.cellBarcodesWithFoundGroups
                                        ?: 0L)
                                        .toString()
                                } catch (e: JacksonException) {
                                    "Can't parse report"
                                }
                            }
                            ?: ""
                    }
            }
        }
}
