/*
 * Computes mutations per unit of feature length as a decimal string.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory.RequestedMutationType

import io.lorvivel.core.GeneFeatures

fun RatioColumnValue(context: CalcContext, data: FeatureRecord, gene: GeneFeatures, type: RequestedMutationType?): String {
    // A missing count or missing length returns the context's not-covered value, so no ratio is
    // formed.
    val mutations = countMutations(data, gene, type) ?: return context.regionNotCoveredValue()
    val length = featureLength(data, gene) ?: return context.regionNotCoveredValue()
    // For example 3 mutations over length 120 gives 0.025; with double division a zero length
    // gives Infinity or NaN, not an exception.
    val ratio = mutations.toDouble() / length.toDouble()
    return java.lang.Double.toString(ratio)
}
