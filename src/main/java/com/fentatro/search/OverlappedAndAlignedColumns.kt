/*
 * Pairs the overlapped-and-aligned text count column with its text percentage column under the key
 * "overlappedAndAligned" and that key plus "Percents"; the export parameters are ignored.
 */
package com.fentatro.search

class OverlappedAndAlignedColumns: (ExportParameters) -> List<ColumnDescriptor<ReportList>> {
    override fun invoke(p1: ExportParameters): List<ColumnDescriptor<ReportList>> {
        val prefix = "overlappedAndAligned"

        return listOf(
                ColumnDescriptor.create(
                        prefix,
                        OverlappedAlignedCountTextColumn()
                ),
                ColumnDescriptor.create(
                        "${prefix}Percents",
                        OverlappedAlignedPercentTextColumn()
                )
        )
    }
}
