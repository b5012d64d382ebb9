package com.fentatro.search

import com.fentatro.core.tree.TreeSearchParameters
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

/**
 * Builds tree-search parameters once per indel count and memoizes them in a concurrent map that
 * threads share.
 */
class SearchParametersCache(private val indelPenalty: Double?) {
    private val parameterCache = ConcurrentHashMap<Int, TreeSearchParameters>()

    fun getParameters(indels: Int): TreeSearchParameters {
        return parameterCache.computeIfAbsent(indels, {
            val allowedSubstitutions = if (indelPenalty == null) {
                0
            } else {
                // Example: indels 5 and indelPenalty 2.0 give floor(2.5) = 2, passed as both
                // substitution-related arguments; with no penalty this is 0 and the weights
                // default to 1.0.
                floor(indels.toDouble() / indelPenalty).toInt()
            }
            TreeSearchParameters(indels, allowedSubstitutions,
                    allowedSubstitutions, 1.0, indelPenalty ?: 1.0, indelPenalty ?: 1.0, indels.toDouble(), true)
        })
    }
}
