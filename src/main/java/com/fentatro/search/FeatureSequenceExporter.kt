/*
 * Adds parameter-driven columns for the feature and then its record-level summary, in that order,
 * to the command context.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureSequenceExporter : (CmdExportContext, ExportParameters, GeneFeature) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        feature: GeneFeature,
    ) {
        ExportChecks.addFeatureColumns(context, params, feature)
        ExportChecks.addRecordFeatureSummary(context, feature)
    }
}
