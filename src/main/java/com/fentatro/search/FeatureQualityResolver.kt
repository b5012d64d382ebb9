/*
 * Exports a feature's mean quality as text, falling back to the context's featureValue whenever
 * the safe-call chain yields null.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureQualityResolver : (ExportContext, TagRecord, GeneFeature) -> String {
    override fun invoke(ctx: ExportContext, record: TagRecord, feature: GeneFeature) = record
        .featureSequence(feature)
        ?.quality
        ?.meanValue()
        ?.toString()
        ?: ctx.featureValue(record, feature)
}
