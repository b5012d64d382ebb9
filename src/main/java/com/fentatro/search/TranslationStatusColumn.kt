/*
 * Reports whether a feature is translated. A feature with no coding counterpart gets the
 * not-coding marker, and a null translation answer gets the untranslatable marker.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object TranslationStatusColumn : (CalcContext, FeatureRecord, GeneFeature) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
    ): String = when {
        GeneFeature.getCodingGeneFeature(feature) == null -> NOT_CODING_CELL
        else -> {
            record.isTranslated(feature)?.toString()
                ?: UNTRANSLATABLE_CELL
        }
    }

    /**
     * These fixed cell texts are returned in place of true or false.
     */
    const val NOT_CODING_CELL = "not_coding_feature"
    const val UNTRANSLATABLE_CELL = "untranslatable"
}
