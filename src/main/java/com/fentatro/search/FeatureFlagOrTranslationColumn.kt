package com.fentatro.search

import io.lorvivel.core.GeneFeature

/** Returns 'true'/'false' if feature has translation mark, otherwise falls back to [CalcContext.featureValue]. */
object FeatureFlagOrTranslationColumn : (CalcContext, FeatureRecord, GeneFeature) -> String {
    /**
     * A null mark is never printed as "false"; the cell falls back to the generic feature value.
     */
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
    ): String = record.hasTranslationMark(feature)?.toString()
        ?: calc.featureValue(record, feature)
}
