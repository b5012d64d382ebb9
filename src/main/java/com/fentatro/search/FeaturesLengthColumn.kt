/*
 * Renders the total length of several features, from germline data or from the record's own
 * sequences.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeatures
import kotlin.jvm.functions.Function4

object FeaturesLengthColumn : Function4<CalcContext, FeatureRecord, GeneFeatures, ParametersFactory.Base?, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, features: GeneFeatures,
                        base: ParametersFactory.Base?) = with(calc) {
        if (base == ParametersFactory.Base.germline)
            featuresLength(record, features)?.toString() ?: noGeneValue()
        else
            features.features.map(record::sequence).let { sequences ->
                if (sequences.any { it == null })
                    featuresValue(record, features)
                else
                    sequences.filterNotNull().sumBy { it.size() }.toString()
            }
    }
}
