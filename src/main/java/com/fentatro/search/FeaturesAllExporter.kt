/*
 * Applies the column, detail and summary export to each feature in the set in iteration order, so
 * one feature's entries all precede the next. An empty set adds nothing.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures

object FeaturesAllExporter : (CmdExportContext, ExportParameters, GeneFeatures, Unit?) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        features: GeneFeatures,
        arg: Unit?,
    ) {
        features.features.forEach { feature ->
            ExportChecks.addFeatureColumns(context, params, feature)
            ExportChecks.addFeatureDetails(context, feature)
            ExportChecks.addFeatureSummary(context, feature)
        }
    }
}
