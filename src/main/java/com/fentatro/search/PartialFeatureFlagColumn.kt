/*
 * Yields "true" only when the record reports the feature as partial but not covered, otherwise
 * "false".
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object PartialFeatureFlagColumn : (CalcContext, FeatureRecord, GeneFeature) -> String {
    /**
     * A covered feature always yields "false", even when it is also partial.
     */
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
    ): String = (!record.isCovered(feature) && record.isPartial(feature)).toString()
}
