/*
 * Adds export columns for a nullable gene-feature pair via addFeaturePair, leaving its optional
 * boolean argument out.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

import kotlin.Pair

fun PairColumnWriterB(context: CmdExportSpec, parameters: ExportParameters, pair: Pair<GeneFeature, GeneFeature>?) {
    FeatureColumns.addFeaturePair(context, parameters, pair)
}
