package com.fentatro.mitool.repertoire.callmutations

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.search.Formats

@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT,
)
/**
 * The defaulted read, molecule and dropped fields sit before required ones, so positional
 * construction must still pass every argument; omitting them safely needs named arguments.
 */
data class RepertoireCallMutationsReport(
    val readingFrameByParent: Map<String, Int>,

    /** Nucleotide variants before the frame and mutation filters. */
    val inputNtVariants: Int,
    /** Variants discarded for being frame-shifted. */
    val frameShiftedVariants: Long,
    /** In-frame nt variants that survived the frame filter. */
    val inFrameNtVariants: Int,
    /** Nt variants discarded because their aa sequence exceeds the mutation-count limit. */
    val aaMutationsExceededVariants: Long,

    /**
     * Read/molecule counts behind the nt variants that exceed
     * the aa mutation-count limit ([aaMutationsExceededVariants] variants).
     */
    val aaMutationsExceededReads: Long = 0,
    val aaMutationsExceededMolecules: Long = 0,
    /** True iff the over-limit variants were removed from the output. */
    val aaMutationsExceededDropped: Boolean = false,

    /** Distinct amino-acid variants. */
    val aaVariants: Int,
    /** Amino-acid variants that have ≥2 supporting nucleotide variants (potentially synonymous). */
    val aaVariantsWithSynonymousReplicates: Int,
    /** Histogram: number of nt variants per aa variant → how many aa variants have that
     *  many synonymous replicates. */
    val synonymousReplicateHistogram: Map<Int, Int>,

    override val inputFiles: List<String>,
    override val outputFiles: List<String>,
    override val version: String
): RepertoireReport {
    override fun command(): String = RepertoireCommandDescriptor.CallMutationsCmd.command

    override fun writeReport(v: Formats) {
        // Entries print as "key=fN" separated by ", ", in the map's own iteration order; an empty
        // map yields an empty cell.
        v.row("Reading frame per parent", readingFrameByParent.entries.joinToString { "${it.key}=f${it.value}" })
        v.row("Input nt variants", inputNtVariants)
        v.row("Frame-shift discarded", frameShiftedVariants, inputNtVariants)
        v.row("In-frame nt variants", inFrameNtVariants)
        // Only in-frame variants reach the mutation filter, so this count is paired with the
        // in-frame total rather than with the input total used for the frame-shift row.
        v.row("aa mutation-limit discarded", aaMutationsExceededVariants, inFrameNtVariants)
        v.row("aa mutation-limit discarded reads", aaMutationsExceededReads)
        v.row("aa mutation-limit discarded molecules", aaMutationsExceededMolecules)
        v.row(
            "aa mutation-limit discarded nt variants",
            if (aaMutationsExceededDropped) "removed from output (read fractions recalculated)"
            else "kept, flagged"
        )
        v.row("Distinct aa variants", aaVariants)
        v.row("aa variants with synonymous replicates (>1 nt)", aaVariantsWithSynonymousReplicates)
        v.line("Synonymous-replicate histogram (ntVariantCount -> #aa variants):")
        // Lines follow the map's iteration order, not sorted by count, unless the map itself is
        // sorted. Keys are right-aligned to width 3, so 1 prints as "    1: 5".
        for ((k, count) in synonymousReplicateHistogram) {
            v.line("  %3d: %d".format(k, count))
        }
    }
}
