/*
 * Adds the feature's parameter-driven columns and then the record-level feature summary; unlike
 * the full exporter, it adds no details.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureSequenceExportWithHeader : (CmdExportContext, ExportParameters, GeneFeature) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        feature: GeneFeature,
    ) {
        ExportChecks.addFeatureColumns(context, params, feature)
        ExportChecks.addRecordFeatureSummary(context, feature)
    }
}
