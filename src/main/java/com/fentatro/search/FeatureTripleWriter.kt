/*
 * Registers three column groups for allelesFeature in order: the feature itself, gene relative to
 * it, then addFeatureOnly.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

/**
 * The fifth argument is not read by this body.
 */
fun FeatureTripleWriter(context: FeatureExportSpec, parameters: ExportParameters, allelesFeature: GeneFeature, gene: GeneFeature, unused: Any?) {
    FeatureColumns.addFeature(context, parameters, allelesFeature)
    FeatureColumns.addRelativeFeature(context, allelesFeature, gene)
    FeatureColumns.addFeatureOnly(context, allelesFeature)
}
