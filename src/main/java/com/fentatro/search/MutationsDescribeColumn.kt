/*
 * Renders a text description of a feature's mutations, or featureValueOrUncovered when the record
 * has no mutations for it.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function3

object MutationsDescribeColumn : Function3<CalcContext, FeatureRecord, GeneFeature, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature) = with(calc) {
        mutations(record, feature)?.describeMutations() ?: featureValueOrUncovered(record, feature)
    }
}
