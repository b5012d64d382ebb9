/*
 * Gives a feature's annotation as an amino-acid string, or the context's featureValue when the
 * record has no annotation for it.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureAnnotationValueColumn : (CalcContext, FeatureRecord, GeneFeature) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
    ): String = record.annotation(feature)?.toAminoAcidString() ?: calc.featureValue(record, feature)
}
