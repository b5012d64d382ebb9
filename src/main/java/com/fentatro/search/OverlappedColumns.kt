/*
 * Produces two columns keyed "overlapped" and "overlappedPercents", holding the overlapped count
 * and its percentage; the export parameters are not read.
 */
package com.fentatro.search

class OverlappedColumns : (ExportParameters) -> List<ColumnDescriptor<ReportList>> {
    override fun invoke(p1: ExportParameters): List<ColumnDescriptor<ReportList>> {
        val prefix = "overlapped"

        return listOf(
                ColumnDescriptor.create(
                        prefix,
                        OverlappedCountColumn()
                ),
                ColumnDescriptor.create(
                        "${prefix}Percents",
                        OverlappedPercentColumn()
                )
        )
    }
}
