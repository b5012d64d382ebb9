/*
 * Counts the records whose chains equal the Chains given at construction and returns that count as
 * text.
 */
package com.fentatro.search

import io.lorvivel.core.Chains

internal class ChainCountFormatter(
    private val chains: Chains,
) : (CalcContext, GroupedClones) -> String {
    override fun invoke(calcContext: CalcContext, groupedClones: GroupedClones): String =
        groupedClones.records
            .count { it.chains == chains }
            .toString()
}
