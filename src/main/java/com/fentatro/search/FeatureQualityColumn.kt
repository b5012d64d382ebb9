/*
 * Renders the lowest quality value across a feature's sequence, or featureValue when the record
 * has no sequence with quality for it.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function3

object FeatureQualityColumn : Function3<CalcContext, FeatureRecord, GeneFeature, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature) = with(calc) {
        record.sequenceWithQuality(feature)?.quality?.minValue()?.toString() ?: featureValue(record, feature)
    }
}
