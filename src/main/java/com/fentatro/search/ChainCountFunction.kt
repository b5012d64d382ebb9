/*
 * Reports a group's clone count for the given chains as text, using "0" when that entry is
 * missing.
 */
package com.fentatro.search

import io.lorvivel.core.Chains

internal class ChainCountFunction(private val chains: Chains) : (CalcContext, CloneGroup) -> String
{
    override fun invoke(calc: CalcContext, group: CloneGroup) =
        (group.cloneCount[chains] ?: 0).toString()
}
