/*
 * Adds up clone.count over every clone in the list and returns the total as text, so an empty list
 * gives "0".
 */
package com.fentatro.search

import com.fentatro.valrevo.trees.CloneWithDatasetId

internal object FractionSumFormatter : (CalcContext, List<CloneWithDatasetId>) -> String {
    override fun invoke(calcContext: CalcContext, list: List<CloneWithDatasetId>): String =
        list
            .sumOf { cloneWithDatasetId -> cloneWithDatasetId.clone.count }
            .toString()
}
