/*
 * Renders the record's annotation for a feature as text, or the context's featureValue when the
 * annotation is null.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function3

object FeatureAnnotationColumn : Function3<CalcContext, FeatureRecord, GeneFeature, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature) = with(calc) {
        record.annotation(feature)?.toString() ?: featureValue(record, feature)
    }
}
