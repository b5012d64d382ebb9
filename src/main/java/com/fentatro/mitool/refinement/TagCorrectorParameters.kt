/*
 * Holds the tag corrector's settings, each bound to a JSON key, with an optional postFilter that
 * defaults to null; Default supplies a ready set.
 */
package com.fentatro.mitool.refinement

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.refinement.gfilter.KeyedRecordFilter

data class TagCorrectorParameters(
    @JsonProperty("correctionPower") val correctionPower: Double,
    @JsonProperty("backgroundSubstitutionRate") val backgroundSubstitutionRate: Double,
    @JsonProperty("backgroundIndelRate") val backgroundIndelRate: Double,
    @JsonProperty("minQuality") val minQuality: Int,
    @JsonProperty("maxSubstitutions") val maxSubstitutions: Int,
    @JsonProperty("maxIndels") val maxIndels: Int,
    @JsonProperty("maxTotalErrors") val maxTotalErrors: Int,
    @JsonProperty("postFilter") val postFilter: KeyedRecordFilter? = null
) {
    companion object {
        /**
         * Positional values map to correctionPower 0.001, substitution rate 0.001, indel rate
         * 0.00001, minQuality 12, maxSubstitutions 2, maxIndels 2 and maxTotalErrors 3, with
         * postFilter null.
         */
        val Default = TagCorrectorParameters(
            0.001, 0.001, 0.00001, 12,
            2, 2, 3)
    }
}
