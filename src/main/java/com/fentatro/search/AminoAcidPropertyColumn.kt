/*
 * Renders a chosen amino-acid property of a record's feature as a string column value, computed
 * from the feature's amino-acid sequence.
 */
package com.fentatro.search

import com.fentatro.valrevo.postanalysis.additive.AAProperties
import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function4

object AminoAcidPropertyColumn : Function4<CalcContext, FeatureRecord, GeneFeature, AAProperties.AAProperty, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature, prop: AAProperties.AAProperty) = with(calc) {
        // A null amino-acid sequence skips the property and yields featureValue instead.
        aminoAcidSequence(record, feature)?.let { sequence ->
            AAProperties.computeProperty(prop, sequence).toString()
        } ?: featureValue(record, feature)
    }
}
