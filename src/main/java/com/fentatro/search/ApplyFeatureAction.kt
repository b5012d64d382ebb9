/*
 * Records a gene feature on an analysis record state via both the context-taking and
 * single-argument addFeature calls.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object ApplyFeatureAction : (AnalysisRecordState, AnalysisContext, GeneFeature) -> Unit {
    override fun invoke(state: AnalysisRecordState, ctx: AnalysisContext, feature: GeneFeature) {
        (state as AnalysisRecord).addFeature(ctx, feature)
        state.addFeature(feature)
    }
}
