/*
 * Registers export columns for a feature pair by delegating to FeatureColumns.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

fun FeaturePairWriter(
    context: FeatureExportSpec,
    parameters: ExportParameters,
    allelesFeature: GeneFeature,
    gene: GeneFeature
) {
    // The allelesFeature columns are added first, so they come before the columns for gene
    // relative to it.
    FeatureColumns.addFeature(context, parameters, allelesFeature)
    FeatureColumns.addRelativeFeature(context, allelesFeature, gene)
}
