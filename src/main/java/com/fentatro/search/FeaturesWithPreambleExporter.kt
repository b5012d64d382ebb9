/*
 * Works like the all-features export, but validates the export parameters against the context
 * before each feature's columns, details and summary are added.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures

object FeaturesWithPreambleExporter : (CmdExportContext, ExportParameters, GeneFeatures, Unit?) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        features: GeneFeatures,
        arg: Unit?,
    ) {
        features.features.forEach { feature ->
            context.validateExportParams(params)
            ExportChecks.addFeatureColumns(context, params, feature)
            ExportChecks.addFeatureDetails(context, feature)
            ExportChecks.addFeatureSummary(context, feature)
        }
    }
}
