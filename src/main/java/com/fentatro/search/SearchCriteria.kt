/*
 * Chooses tree-search parameters for an indel count and judges alignments, either with fixed
 * parameters that accept everything or with an identity threshold.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.tree.TreeSearchParameters
import kotlin.math.floor

interface SearchCriteria {
    fun getParameters(indels: Int): TreeSearchParameters
    fun isAcceptable(matches: Int, mismatches: Int, indels: Int): Boolean

    class FixedParameters(private val params: TreeSearchParameters) : SearchCriteria {
        override fun isAcceptable(matches: Int, mismatches: Int, indels: Int): Boolean = true
        override fun getParameters(indels: Int): TreeSearchParameters = this.params
    }

    /**
     * The allowed count is derived from the threshold and passed to a shared
     * SearchParametersCache.
     */
    class ThresholdParameters(private val threshold: Double, private val indelPenalty: Double?) : SearchCriteria {
        private val cache = SearchParametersCache(indelPenalty)
        private val hasIndelPenalty = indelPenalty != null

        override fun getParameters(indels: Int): TreeSearchParameters =
                cache.getParameters(
                        if (threshold >= 1.0) {
                            // A threshold of 1.0 or more allows no mutations at all.
                            0
                        } else {
                            // threshold < 1.0
                            val mut = if (hasIndelPenalty)
                                (1.0 - threshold) / threshold * indels
                            else
                                (1.0 - threshold) * indels
                            // The epsilon keeps rounding error from losing a whole step: threshold
                            // 0.9 with no indel penalty and indels 10 gives 0.9999999999999998,
                            // which floors to 1 only with the epsilon; the result is clamped to
                            // 0..indels.
                            floor(mut + 0.000000001).toInt().coerceIn(0, indels)
                        })

        override fun isAcceptable(matches: Int, mismatches: Int, indels: Int): Boolean {
            // Acceptance depends only on the identity from the three counts and not on the cached
            // parameters.
            return AbstractPresetBundleRaw.identity(matches, mismatches, indels) >= threshold
        }
    }
}
