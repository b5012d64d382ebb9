/*
 * Builds two report columns from one name prefix: the overlapped-and-aligned count under
 * "align.overlappedAndAligned" and a percentage column under the same key with "Percents"
 * appended; the parameters are not read.
 */
package com.fentatro.search

class AlignOverlappedAndAlignedColumns: (ExportParameters) -> List<ColumnDescriptor<ReportList>> {
    override fun invoke(p1: ExportParameters): List<ColumnDescriptor<ReportList>> {
        val prefix = "align.overlappedAndAligned"

        return listOf(
                ColumnDescriptor.create(
                        prefix,
                        OverlappedAlignedCountColumn()
                ),
                ColumnDescriptor.create(
                        "${prefix}Percents",
                        OverlappedAlignedPercentColumn()
                )
        )
    }
}
