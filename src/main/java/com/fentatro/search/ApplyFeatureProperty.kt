/*
 * Records a gene feature on an analysis record state, cast to AnalysisRecord, through the
 * context-taking addFeature call and then the single-argument one.
 */
package com.fentatro.search

import com.fentatro.valrevo.postanalysis.additive.AAProperties
import io.lorvivel.core.GeneFeature

object ApplyFeatureProperty : (AnalysisRecordState, AnalysisContext, GeneFeature, AAProperties.AAProperty) -> Unit {
    override fun invoke(
        state: AnalysisRecordState,
        ctx: AnalysisContext,
        feature: GeneFeature,
        property: AAProperties.AAProperty,
    ) {
        (state as AnalysisRecord).addFeature(ctx, feature)
        // The cast above smart-casts state, so this call is made on the AnalysisRecord.
        state.addFeature(feature)
    }
}
