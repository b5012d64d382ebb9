/*
 * Holds the assemble-stage variant thresholds (minimum quality 20, minimum reads -1 by default)
 * and links them to the assemble command through command().
 */
package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty

data class AssembleParams(
    @JsonProperty("minVariantQuality") val minVariantQuality: Int = 20,
    @JsonProperty("minVariantReads") val minVariantReads: Int = -1,
) : RepertoireParams {
    override fun command(): RepertoireCommandDescriptor.AssembleCmd {
        return RepertoireCommandDescriptor.AssembleCmd
    }
}
