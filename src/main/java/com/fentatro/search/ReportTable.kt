/*
 * Turns per-source repertoire pipeline reports (align, assemble, callMutations, assign) into one
 * tab-separated table with one row per ReportEntry. An ordered list of columns, built once when
 * the object is first used, pairs each header name with a lambda that reads a value from the
 * entry's nullable reports. render goes through that same list for the header and again for every
 * entry, so header and cell order always match. Ratios are formatted by percentOf, and per-reason
 * unaligned counts come from notAlignedCount.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.mitool.repertoire.align.RepertoireAlignReport
import com.fentatro.mitool.repertoire.assemble.RepertoireAssembleReport
import com.fentatro.mitool.repertoire.assign.RepertoireAssignReport
import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport

/**
 * Tab-delimited report table rendering. Numeric columns are left blank when the
 * source value is absent; percentages carry two decimals and are blank when the
 * total is zero.
 *
 * Each column is declared via a single call to [addColumn] that takes the
 * column's name and its render lambda. The mutable building list is local
 * to the `buildList` block; the private [columns] field is the immutable
 * result.
 */
internal object ReportTable {

    /**
     * The string returned by render is put between the tab separators exactly as it is, with no
     * escaping.
     */
    class Column(val name: String, val render: (ReportEntry) -> String)

    /**
     * Any of the four reports may be null. The cells that depend on a null report come out empty.
     * source is written unchanged into the fileName column.
     */
    class ReportEntry(
        val source: String,
        val align: RepertoireAlignReport?,
        val assemble: RepertoireAssembleReport?,
        val callMutations: RepertoireCallMutationsReport?,
        val assign: RepertoireAssignReport?
    ) {
        /**
         * `mitoolVersion` taken from the first available report, in the order
         * align, assemble, callMutations, assign.
         */
        val version: String? = align?.version
            ?: assemble?.version
            ?: callMutations?.version
            ?: assign?.version
    }

    /**
     * The order of the addColumn calls sets the column order in both the header and the rows.
     * Adding a single call here is enough for a new column to appear in both.
     */
    private val columns = buildList<Column> {
        // Identity
        addColumn("fileName", { it.source })
        // If all four reports are null, version is null and this cell is empty.
        addColumn("mitoolVersion", { it.version.orEmpty() })

        // Align
        addColumn("align.totalReads", { it.align?.totalReadsProcessed?.toString().orEmpty() })
        addColumn("align.aligned", { it.align?.aligned?.toString().orEmpty() })
        // The numerator is aligned and the denominator is totalReadsProcessed. For example, 750
        // aligned out of 1000 renders as "75.00".
        addColumn("align.alignedPercent", { it.align?.let { a -> percentOf(a.aligned, a.totalReadsProcessed) }.orEmpty() })
        addColumn("align.notAligned", { it.align?.notAligned?.toString().orEmpty() })
        // A reason that is missing from the report's map gives an empty cell, not "0".
        addColumn("align.notAligned.NoAlignment", { it.align?.notAlignedCount(FragmentAligner.NotAlignedReason.NoAlignment).orEmpty() })
        addColumn("align.notAligned.IncompleteParentCoverage", { it.align?.notAlignedCount(FragmentAligner.NotAlignedReason.IncompleteParentCoverage).orEmpty() })
        addColumn("align.notAligned.TooManyMutations", { it.align?.notAlignedCount(FragmentAligner.NotAlignedReason.TooManyMutations).orEmpty() })
        addColumn("align.notAligned.TooManyIndels", { it.align?.notAlignedCount(FragmentAligner.NotAlignedReason.TooManyIndels).orEmpty() })
        addColumn("align.notAligned.LowBaseQuality", { it.align?.notAlignedCount(FragmentAligner.NotAlignedReason.LowBaseQuality).orEmpty() })
        addColumn("align.mergedReferenceFree", { it.align?.mergedReferenceFree?.toString().orEmpty() })
        addColumn("align.mergedParentAnchored", { it.align?.mergedParentAnchored?.toString().orEmpty() })
        addColumn("align.singleMate", { it.align?.singleMate?.toString().orEmpty() })
        addColumn("align.forwardStrand", { it.align?.forwardStrand?.toString().orEmpty() })
        addColumn("align.reverseStrand", { it.align?.reverseStrand?.toString().orEmpty() })

        // Assemble
        addColumn("assemble.ntVariants", { it.assemble?.ntVariants?.toString().orEmpty() })
        addColumn("assemble.readsInVariants", { it.assemble?.readsInVariants?.toString().orEmpty() })
        addColumn("assemble.lowCoverageVariants", { it.assemble?.lowCoverageVariants?.toString().orEmpty() })
        addColumn("assemble.lowCoverageReads", { it.assemble?.lowCoverageReads?.toString().orEmpty() })
        addColumn("assemble.wtVariants", { it.assemble?.wtVariants?.toString().orEmpty() })
        addColumn("assemble.wtReads", { it.assemble?.wtReads?.toString().orEmpty() })

        // Call mutations
        addColumn("callMutations.inputNtVariants", { it.callMutations?.inputNtVariants?.toString().orEmpty() })
        addColumn("callMutations.frameShifted", { it.callMutations?.frameShiftedVariants?.toString().orEmpty() })
        // inputNtVariants is widened with toLong to fit percentOf. The denominator here is all
        // input variants, while the exceeded percentage below divides by in-frame variants only.
        addColumn("callMutations.frameShiftedPercent", { it.callMutations?.let { cm -> percentOf(cm.frameShiftedVariants, cm.inputNtVariants.toLong()) }.orEmpty() })
        addColumn("callMutations.inFrameNtVariants", { it.callMutations?.inFrameNtVariants?.toString().orEmpty() })
        addColumn("callMutations.aaMutationsExceeded", { it.callMutations?.aaMutationsExceededVariants?.toString().orEmpty() })
        addColumn("callMutations.aaMutationsExceededPercent", { it.callMutations?.let { cm -> percentOf(cm.aaMutationsExceededVariants, cm.inFrameNtVariants.toLong()) }.orEmpty() })
        addColumn("callMutations.aaMutationsExceededReads", { it.callMutations?.aaMutationsExceededReads?.toString().orEmpty() })
        addColumn("callMutations.aaMutationsExceededMolecules", { it.callMutations?.aaMutationsExceededMolecules?.toString().orEmpty() })
        addColumn("callMutations.aaMutationsExceededDropped", { it.callMutations?.aaMutationsExceededDropped?.toString().orEmpty() })
        addColumn("callMutations.aaVariants", { it.callMutations?.aaVariants?.toString().orEmpty() })

        // Assign
        addColumn("assign.knownNtEntries", { it.assign?.knownNtEntries?.toString().orEmpty() })
        addColumn("assign.assignedVariants", { it.assign?.ntAssigned?.variants?.toString().orEmpty() })
        addColumn("assign.assignedReads", { it.assign?.ntAssigned?.reads?.toString().orEmpty() })
        // The denominator is the sum of assigned, unassigned and ambiguous reads. For example, 80,
        // 15 and 5 give "80.00". If all three are zero, the cell is empty.
        addColumn("assign.assignedReadsPercent", { it.assign?.let { a -> percentOf(a.ntAssigned.reads, a.ntAssigned.reads + a.ntUnassigned.reads + a.ntAmbiguous.reads) }.orEmpty() })
        addColumn("assign.unassignedVariants", { it.assign?.ntUnassigned?.variants?.toString().orEmpty() })
        addColumn("assign.ambiguousVariants", { it.assign?.ntAmbiguous?.variants?.toString().orEmpty() })
        addColumn("assign.aaAssigned", { it.assign?.aaAssigned?.toString().orEmpty() })
    }

    /**
     * Same output as the two-argument form, with the header line included.
     */
    fun render(entries: List<ReportEntry>): String = render(entries, noHeader = false)

    /**
     * Every line written, the last one included, ends in '\n'. With an empty list, the result is
     * only the header line, or an empty string when noHeader is true.
     */
    fun render(entries: List<ReportEntry>, noHeader: Boolean): String {
        val sb = StringBuilder()
        if (!noHeader) {
            sb.append(columns.joinToString("\t") { it.name })
            sb.append('\n')
        }
        for (entry in entries) {
            sb.append(columns.joinToString("\t") { it.render(entry) })
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * Being a private extension, this can only be called inside the buildList block above. The
     * Boolean from add is ignored there.
     */
    private fun MutableList<Column>.addColumn(name: String, render: (ReportEntry) -> String): Boolean =
        add(Column(name, render))

    /**
     * Every percentage column uses this function, whatever the numerator is. Multiplying by 100.0
     * first switches to floating-point division, so 1 of 3 gives "33.33" instead of 0.
     * String.format with no explicit locale uses the default one, so the decimal separator follows
     * that locale.
     */
    fun percentOf(aligned: Long, total: Long): String {
        if (total == 0L) return ""
        return "%.2f".format(100.0 * aligned / total)
    }

    /**
     * Looks up the count for the reason in notAlignedReasons and returns null when the map has no
     * entry for it.
     */
    fun RepertoireAlignReport.notAlignedCount(reason: FragmentAligner.NotAlignedReason): String? =
        notAlignedReasons[reason]?.toString()

}
