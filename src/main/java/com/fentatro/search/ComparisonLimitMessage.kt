/*
 * Builds the SingleLinkage comparison-limit warning on demand, reading the shared counter only
 * when invoked, so it shows the count at that moment.
 */
package com.fentatro.search

import kotlin.jvm.internal.Ref

internal class ComparisonLimitMessage(
    private val comparisons: Ref.LongRef,
    private val linkage: Clusterizer.SingleLinkage
) : () -> String {
    override fun invoke(): String =
        "SingleLinkage: comparison limit reached (${comparisons.element} > ${linkage.maxComparisons}), remaining clones will be left unclustered"
}
