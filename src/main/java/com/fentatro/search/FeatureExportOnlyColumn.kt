/*
 * Export step that adds only the feature summary to the command context, with no column or detail
 * entries.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureExportOnlyColumn : (CmdExportContext, ExportParameters, GeneFeature) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        feature: GeneFeature,
    ) {
        ExportChecks.addFeatureSummary(context, feature)
    }
}
