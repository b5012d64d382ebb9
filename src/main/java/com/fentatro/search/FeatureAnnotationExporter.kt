/*
 * Adds a feature's export columns to an analysis record, then passes the same feature to the
 * featureLabel step in ExportChecks.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object FeatureAnnotationExporter : (AnalysisRecord, ExportParameters, GeneFeature) -> Unit {
    override operator fun invoke(
        record: AnalysisRecord,
        params: ExportParameters,
        feature: GeneFeature,
    ) {
        ExportChecks.addFeatureColumns(record, params, feature)
        ExportChecks.featureLabel(feature)
    }
}
