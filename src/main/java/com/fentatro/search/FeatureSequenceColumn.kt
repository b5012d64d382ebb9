/*
 * Renders a feature's nucleotide sequence as text, taken from the germline or from the record
 * depending on the requested base.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function4

object FeatureSequenceColumn : Function4<CalcContext, FeatureRecord, GeneFeature, ParametersFactory.Base?, String> {
    override fun invoke(calc: CalcContext, record: FeatureRecord, feature: GeneFeature,
                        base: ParametersFactory.Base?): String = with(calc) {
        // Only the germline base takes this branch, and a missing germline yields noGeneValue;
        // null or any other base uses the record's sequence, or featureValue when it is missing.
        if (base == ParametersFactory.Base.germline)
            germlineSequence(record, feature)?.toString() ?: noGeneValue()
        else
            record.sequenceWithQuality(feature)?.sequence?.toString() ?: featureValue(record, feature)
    }
}
