/*
 * Builds table columns per chain, each reading an ID from a row of type T through primaryId or
 * secondaryId and handing it to the located callback; with showSecondaryChain set every chain
 * yields a primary and a second column, otherwise one.
 */
package com.fentatro.search

import io.lorvivel.core.Chains

@Suppress("MemberVisibilityCanBePrivate")
class ChainColumns<T, I>(
    private val chains: List<Chains>,
    private val showSecondaryChain: Boolean,
    val primaryId: T.(Chains) -> I?,
    val secondaryId: T.(Chains) -> I?
) {
    fun createColumns(
        function: String,
        located: (CalcContext, T, I) -> String
    ): List<ColumnDescriptor<T>> =
        chains.flatMap { chain ->
            when {
                // Names embed the chain's string form plus function, e.g. function "score" gives
                // "<chain>.primary.score" and "<chain>.second.score"; a null ID skips located and
                // leaves the cell empty.
                showSecondaryChain -> listOf(
                    ColumnDescriptor.create("$chain.primary.$function") { context, report ->
                        report.primaryId(chain)?.let { located(context, report, it) } ?: ""
                    },
                    ColumnDescriptor.create("$chain.second.$function") { context, report ->
                        report.secondaryId(chain)?.let { located(context, report, it) } ?: ""
                    }
                )

                else -> listOf(
                    ColumnDescriptor.create("$chain.$function") { context, report ->
                        report.primaryId(chain)?.let { located(context, report, it) } ?: ""
                    }
                )
            }
        }
}
