/*
 * Holds the summary counts of one assemble run and renders them as labelled report rows through a
 * Formats receiver. The optional coverage and quality gate fields default to -1 or 0, so callers
 * without gates can omit them. writeReport prints fixed rows first, then each gate section only
 * when its gate is set, then the mutation-count histogram.
 */
package com.fentatro.mitool.repertoire.assemble

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.search.Formats

@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class RepertoireAssembleReport(
    val parents: Int,
    val inputFragments: Long,
    val ntVariants: Int,
    val readsInVariants: Long,
    val readConservation: Boolean,
    /** Variant quality gate, or -1 when no quality gate was supplied. */
    val minVariantQuality: Int = -1,
    /** Distinct variants discarded because their quality was below the gate. */
    val lowQualityVariants: Long = 0,
    /** Variant coverage gate (minimal reads per variant); -1 when no coverage gate was supplied. */
    val minVariantReads: Int = -1,
    /** Distinct variants discarded because their reads fell below [minVariantReads]. */
    val lowCoverageVariants: Long = 0,
    /** Reads in the [lowCoverageVariants] discarded by the coverage gate. */
    val lowCoverageReads: Long = 0,
    val wtVariants: Int,
    val wtReads: Long,
    val mutationCountHistogram: Map<Int, Int>,
    override val inputFiles: List<String>,
    override val outputFiles: List<String>,
    override val version: String
) : RepertoireReport {
    override fun command() = RepertoireCommandDescriptor.AssembleCmd.command
    override fun writeReport(formats: Formats) = formats.run {
        row("Parents", parents)
        row("Input fragments", inputFragments)
        row("Distinct nt variants", ntVariants)
        row("Reads in variants", readsInVariants, inputFragments)
        row("Read conservation", if (readConservation) "OK" else "MISMATCH")
        // The -1 sentinel hides this section; a gate of 0 still counts as supplied and prints.
        if (minVariantReads >= 0) {
            row("Variant coverage gate (minVariantReads)", minVariantReads)
            // The reference value is the discarded plus the remaining variants, so 20 and 80 give
            // 100.
            row("  discarded below gate", lowCoverageVariants,
                lowCoverageVariants + ntVariants)
            row("  reads in discarded variants", lowCoverageReads, inputFragments)
        }
        if (minVariantQuality >= 0) {
            row("Variant quality gate (minVariantQuality)", minVariantQuality)
            row("  discarded below gate", lowQualityVariants,
                lowQualityVariants + ntVariants)
        }
        row("WT (0-mutation) variants", wtVariants)
        // WT reads are set against reads in variants rather than input fragments.
        row("WT reads", wtReads, readsInVariants)
        line("Mutation-count histogram (mutations -> variants):")
        // Rows follow the map's own iteration order; no sorting is applied here.
        for ((muts, n) in mutationCountHistogram)
            // %3d right-aligns the mutation count in three columns, so 5 mutations with 12
            // variants prints as "    5: 12".
            line("  %3d: %d".format(muts, n))
    }
}
