/*
 * Adds export columns for a nullable gene-feature pair via addFeaturePair with its boolean
 * argument set to false.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

import kotlin.Pair

fun PairWriterAlternate(context: CmdExportSpec, parameters: ExportParameters, pair: Pair<GeneFeature, GeneFeature>?, unused: Any?) {
    FeatureColumns.addFeaturePair(context, parameters, pair, false)
}
