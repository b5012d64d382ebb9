/*
 * Registers the export columns for one gene feature through FeatureColumns.addFeature.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

fun FeatureSequenceWriter(context: FeatureExportSpec, parameters: ExportParameters, gene: GeneFeature) {
    FeatureColumns.addFeature(context, parameters, gene)
}
