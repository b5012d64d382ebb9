package com.fentatro.core.tree

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Budgets of an approximate search in a prefix tree: at most [maxSubstitutions] substitutions,
 * [maxDeletions] deletions (query letters missing from the hit) and [maxInsertions] insertions
 * (hit letters missing from the query), and a total budget: the sum of the penalties of all edits
 * must not exceed [maxPenalty]. With unit penalties the total budget is the edit distance.
 *
 * With [greedy] set every stored sequence is reported once, at its cheapest alignment; otherwise it
 * is reported once for each combination of edit counts that reaches it within the budgets.
 *
 * Read from JSON as an object with these fields (penalties default to 1, [maxPenalty] to the sum of
 * the three budgets, [greedy] to true) or as the name of a preset (see [presets]).
 */
data class TreeSearchParameters @JsonCreator constructor(
    @JsonProperty("maxSubstitutions") val maxSubstitutions: Int,
    @JsonProperty("maxDeletions") val maxDeletions: Int,
    @JsonProperty("maxInsertions") val maxInsertions: Int,
    @JsonProperty("substitutionPenalty") val substitutionPenalty: Double = 1.0,
    @JsonProperty("deletionPenalty") val deletionPenalty: Double = 1.0,
    @JsonProperty("insertionPenalty") val insertionPenalty: Double = 1.0,
    @JsonProperty("maxPenalty") val maxPenalty: Double = (maxSubstitutions + maxDeletions + maxInsertions).toDouble(),
    @JsonProperty("greedy") val greedy: Boolean = true
) {
    /** Unit penalties; [maxTotal] caps the number of edits of all kinds together. */
    constructor(maxSubstitutions: Int, maxDeletions: Int, maxInsertions: Int, maxTotal: Int) :
            this(maxSubstitutions, maxDeletions, maxInsertions, 1.0, 1.0, 1.0, maxTotal.toDouble(), true)

    companion object {
        /** Named budgets accepted wherever the parameters are read from JSON. */
        @JvmField
        val presets: Map<String, TreeSearchParameters> = mapOf(
            "oneMismatch" to TreeSearchParameters(1, 0, 0, 1),
            "twoMismatches" to TreeSearchParameters(2, 0, 0, 2),
            "oneMismatchOrIndel" to TreeSearchParameters(1, 1, 1, 1),
            "twoMismatchesOrIndels" to TreeSearchParameters(2, 2, 2, 2),
        )

        /** The preset called [name]. */
        @JvmStatic
        @JsonCreator
        fun preset(name: String): TreeSearchParameters = presets[name]
            ?: throw IllegalArgumentException("Unknown search parameters preset '$name'; known: ${presets.keys.joinToString()}")
    }
}
