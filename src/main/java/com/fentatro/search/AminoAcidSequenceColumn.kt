/*
 * Renders a feature's amino-acid sequence as text. The germline argument selects the germline
 * sequence, and any other argument, null included, selects the record's own sequence. A missing
 * sequence becomes the matching fallback from the context.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory

import io.lorvivel.core.GeneFeature

object AminoAcidSequenceColumn :
    (CalcContext, FeatureRecord, GeneFeature, ParametersFactory.Base?) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
        arg: ParametersFactory.Base?,
    ): String = when (arg) {
        ParametersFactory.Base.germline -> germlineAminoAcidSequence(record, feature)?.toString()
            ?: calc.noGermlineValue()
        else -> aminoAcidSequence(record, feature)?.toString()
            ?: calc.featureValue(record, feature)
    }
}
