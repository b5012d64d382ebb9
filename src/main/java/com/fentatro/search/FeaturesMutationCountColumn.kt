/*
 * Renders how many mutations of the requested type, which may be null, fall within a set of
 * features, or featuresValueOrUncovered when mutationCount returns null.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeatures
import kotlin.jvm.functions.Function4

object FeaturesMutationCountColumn : Function4<CalcContext, FeatureRecord, GeneFeatures,
        ParametersFactory.RequestedMutationType?, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, features: GeneFeatures,
                        type: ParametersFactory.RequestedMutationType?) = with(calc) {
        mutationCount(record, features, type)?.toString() ?: featuresValueOrUncovered(record, features)
    }
}
