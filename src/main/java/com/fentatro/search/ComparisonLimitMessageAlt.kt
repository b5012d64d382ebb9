/*
 * Lazily formats the SingleLinkage comparison-limit warning; the shared counter's value is read at
 * call time, not at construction.
 */
package com.fentatro.search

import kotlin.jvm.internal.Ref

internal class ComparisonLimitMessageAlt(
    private val comparisons: Ref.LongRef,
    private val linkage: Clusterizer.SingleLinkage
) : () -> String {
    override fun invoke(): String =
        "SingleLinkage: comparison limit reached (${comparisons.element} > ${linkage.maxComparisons}), remaining clones will be left unclustered"
}
