/*
 * Renders a feature's nucleotide mutations, filtered by the requested type and encoded as a
 * comma-separated string.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory
import com.fentatro.valrevo.export.filter
import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function4

object FilteredMutationsColumn : Function4<CalcContext, FeatureRecord, GeneFeature,
        ParametersFactory.RequestedMutationType?, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature,
                        type: ParametersFactory.RequestedMutationType?)
            = with(calc) {
        // Any null along the chain (no mutations, no nucleotide mutations, or a null filter
        // result) falls back to featureValueOrUncovered.
        mutations(record, feature)?.nucleotideMutations?.filter(type)?.encode(",") ?: featureValueOrUncovered(record, feature)
    }
}
