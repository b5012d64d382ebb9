/*
 * Holds read-level parse statistics as a Jackson-mapped Report and renders them as text lines.
 * writeReport emits, in order: the total reads, the matched reads, one line per projection, an
 * optional per-sample table, and finally the detailed variant reports. Each count is passed to the
 * formatter together with totalReads. The companion object turns projection index lists into
 * labels such as "+I1 -R2".
 */
package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.pattern.search.IntListKey
import com.fentatro.mitool.pattern.search.ReadVariantReport
import com.fentatro.search.appendVariantReports
import com.fentatro.search.CumulativeSelector
import com.fentatro.search.Formats
import com.fentatro.util.Report

@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class ParseReport(
    @JsonProperty("total")
    val totalReads: Long,
    @JsonProperty("matched")
    val matchedReads: Long,
    @JsonProperty("totalBitCost")
    val totalBitCost: Double,
    @JsonProperty("projections")
    val projections: Map<IntListKey, Long>,
    @JsonProperty("detailedReport")
    val detailedReport: List<ReadVariantReport>,
    @JsonProperty("perSampleMatched")
    val perSampleMatched: List<PerSampleMatched> = emptyList(),
) : Report {
    override fun writeReport(formats: Formats) {
        formats.addLine("Total reads", totalReads)
        // Every addCount in this method uses totalReads as its second figure, including the
        // projection and per-sample lines.
        formats.addCount("Matched reads", matchedReads, totalReads)

        for ((projection, matches) in projections) {
            formats.addCount("Projection ${projectionToHumanReadable(projection)}", matches, totalReads)
        }

        // perSampleMatched defaults to an empty list, and then the header and its rows are left
        // out entirely.
        if (perSampleMatched.isNotEmpty()) {
            formats.addHeader("Matched reads per sample:")
            for (row in perSampleMatched) {
                // A key of ["A", "B"] gives the label "[A, B]", and an empty key gives "[]".
                val label = row.sampleKey.joinToString(prefix = "[", postfix = "]")
                formats.addCount("  $label", row.matched, totalReads)
            }
        }

        // A new selector with fixed parameters is built on every call and passed only to
        // appendVariantReports.
        val cumulativeSelector = CumulativeSelector(0.20, 7, 0.15)

        // The builder starts empty with an empty prefix, and all variant reports are written as
        // one text block after the counts.
        formats.writeText(
            appendVariantReports(detailedReport, "", StringBuilder(), cumulativeSelector).toString()
        )
    }

    companion object {
        /**
         * Takes the sign from each entry and labels its absolute value using the list size.
         * Example: for [1, -3], the size is 3, so 1 gives "+I1" and 3 gives "-R2", joined as "+I1
         * -R2". A zero entry gets "-".
         */
        fun projectionToHumanReadable(projection: IntListKey): String =
            projection.list.joinToString(separator = " ") { idx ->
                (if (idx > 0) "+" else "-") + projectionIndexToHumanReadable(Math.abs(idx), projection.list.size)
            }

        // With three or four reads the leading ones are index reads (I1, I2), the rest are R1, R2.
        internal fun projectionIndexToHumanReadable(projection: Int, totalRead: Int): String = when (totalRead) {
            // With one or two reads, the index maps directly: 2 gives "R2".
            1, 2 -> "R$projection"
            3 -> when (projection) {
                1 -> "I1"
                2, 3 -> "R" + (projection - 1)
                else -> throw IllegalArgumentException()
            }
            // With four reads, 1 and 2 give I1 and I2, and 3 gives R1. Any other index throws
            // IllegalArgumentException, as with three reads.
            4 -> when (projection) {
                1, 2 -> "I$projection"
                3, 4 -> "R" + (projection - 2)
                else -> throw IllegalArgumentException()
            }
            else -> projection.toString()
        }
    }
}
