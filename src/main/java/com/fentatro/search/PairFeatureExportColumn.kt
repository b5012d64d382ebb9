/*
 * Adds column entries for an optional pair of features to an analysis record, passing a null pair
 * and the false flag straight through.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

object PairFeatureExportColumn :
    (AnalysisRecord, ExportParameters, Pair<GeneFeature, GeneFeature>?, Unit?) -> Unit {
    override operator fun invoke(
        record: AnalysisRecord,
        params: ExportParameters,
        pair: Pair<GeneFeature, GeneFeature>?,
        arg: Unit?,
    ) {
        ExportChecks.addPairColumns(record, params, pair, false)
    }
}
