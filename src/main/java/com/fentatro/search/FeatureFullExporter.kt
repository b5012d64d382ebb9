/*
 * Runs the complete per-feature export on the command context in a fixed order: parameter-driven
 * columns, then details, then the summary. The Unit argument carries no data.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureFullExporter : (CmdExportContext, ExportParameters, GeneFeature, Unit?) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        feature: GeneFeature,
        arg: Unit?,
    ) {
        ExportChecks.addFeatureColumns(context, params, feature)
        ExportChecks.addFeatureDetails(context, feature)
        ExportChecks.addFeatureSummary(context, feature)
    }
}
