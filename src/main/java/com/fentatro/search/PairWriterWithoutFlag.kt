/*
 * Adds export columns for a nullable gene-feature pair through addFeaturePair, passing false as
 * its boolean argument.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

import kotlin.Pair

fun PairWriterWithoutFlag(context: CmdExportSpec, parameters: ExportParameters, pair: Pair<GeneFeature, GeneFeature>?) {
    FeatureColumns.addFeaturePair(context, parameters, pair, false)
}
