package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Params for the assign step.
 */
data class AssignParams(
    /** Top-N budget; 0 by default. */
    @JsonProperty("budget") val budget: Int = 0,
    @JsonProperty("enforceMinInterVarGuard") val enforceMinInterVarGuard: Boolean = false,
    /** Whether novel alleles are allowed. */
    @JsonProperty("allowNovel") val allowNovel: Boolean = true,
) : RepertoireParams {
    /**
     * The declared return type is AssignCmd, so callers holding AssignParams need no cast.
     */
    override fun command(): RepertoireCommandDescriptor.AssignCmd {
        return RepertoireCommandDescriptor.AssignCmd
    }
}
