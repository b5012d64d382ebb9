/*
 * Collects the align stage's settings in one data class, bound to JSON keys: aligner parameters
 * from RepertoireAlignerParameters.default(), a quality-based read merger for opposite-layout
 * paired-end reads, and the post-alignment filters. The command() override ties these settings to
 * the align command.
 */
package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.PairedEndReadsLayout
import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.merger.MergerParameters
import com.fentatro.core.merger.QualityMergingAlgorithm
import com.fentatro.mitool.repertoire.align.RepertoireAlignerParameters

data class AlignParams(
    @JsonProperty("aligner") val aligner: KAlignerParameters2 = RepertoireAlignerParameters.default(),
    @JsonProperty("merger") val merger: MergerParameters = MergerParameters(
        QualityMergingAlgorithm.SumMax,
        PairedEndReadsLayout.Opposite,
        15,
        150,
        50,
        0.8,
        MergerParameters.IdentityType.Unweighted
    ),
    @JsonProperty("filter") val filter: AlignFilterParams = AlignFilterParams(),
) : RepertoireParams {
    /**
     * Returns the singleton AlignCmd descriptor, so every AlignParams instance, whatever its field
     * values, maps to the same command.
     */
    override fun command(): RepertoireCommandDescriptor.AlignCmd {
        return RepertoireCommandDescriptor.AlignCmd
    }
}
