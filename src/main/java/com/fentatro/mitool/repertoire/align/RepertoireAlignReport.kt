/*
 * Holds the counts from one alignment run as an immutable record and prints them through Formats,
 * with the merge-kind and strand rows and the per-reason and per-parent rows indented under their
 * totals. Jackson serializes it with default visibility for fields, getters, setters and creators.
 * The command name comes from the align command descriptor.
 */
package com.fentatro.mitool.repertoire.align

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.search.Formats

/**
 * Alignment execution report: fragment counts by merge kind, strand, not-aligned reason and parent.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT,
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class RepertoireAlignReport(
    val parents: Int,
    val totalReadsProcessed: Long,
    val aligned: Long,
    val notAligned: Long,
    val notAlignedReasons: Map<FragmentAligner.NotAlignedReason, Long>,
    val mergedReferenceFree: Long,
    val mergedParentAnchored: Long,
    val singleMate: Long,
    val forwardStrand: Long,
    val reverseStrand: Long,

    /** Per-parent aligned counts, keyed by parent. */
    val alignedByParent: Map<String, Long>,
    override val inputFiles: List<String>,
    override val outputFiles: List<String>,
    override val version: String
) : RepertoireReport {
    override fun command(): String = RepertoireCommandDescriptor.AlignCmd.command

    override fun writeReport(formats: Formats) {
        formats.add("Parents", parents)
        formats.add("Total fragments", totalReadsProcessed)
        // Each row passes the count it belongs under as a third argument: the aligned and
        // not-aligned rows use the total fragments, and their sub-rows use aligned or notAligned.
        formats.add("Aligned", aligned, totalReadsProcessed)
        formats.add("  via reference-free merge", mergedReferenceFree, aligned)
        formats.add("  via parent-anchored merge", mergedParentAnchored, aligned)
        formats.add("  via single mate", singleMate, aligned)
        formats.add("  forward strand", forwardStrand, aligned)
        formats.add("  reverse strand", reverseStrand, aligned)
        formats.add("Not aligned", notAligned, totalReadsProcessed)
        // Reason rows follow the map's own iteration order and print each key in its string form
        // after a two-space indent.
        notAlignedReasons.forEach { (k, v) -> formats.add("  $k", v, notAligned) }
        // Parent rows come after the not-aligned block but are still measured against aligned, not
        // notAligned.
        alignedByParent.forEach { (k, v) -> formats.add("  parent $k", v, aligned) }
    }
}
