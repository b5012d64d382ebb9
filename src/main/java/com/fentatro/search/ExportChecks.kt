package com.fentatro.search

import com.fentatro.app.ValidationException
import io.lorvivel.core.GeneFeature

/**
 * Checks and registers the gene features an export argument reads.
 */
object ExportChecks {
    /** Registers the sequence columns of [feature]; a feature with no points is refused. */
    fun addFeatureColumns(record: AnalysisRecord, params: ExportParameters, feature: GeneFeature) {
        if (feature.regions.isEmpty())
            throw ValidationException("${record.cmdArgName}: empty gene feature", false)
        record.addFeature(feature)
    }

    fun addFeatureDetails(record: AnalysisRecord, feature: GeneFeature) {
        record.detailFeatures += feature
    }

    fun addFeatureSummary(record: AnalysisRecord, feature: GeneFeature) {
        record.summaryFeatures += feature
    }

    /** Same as [addFeatureSummary], for the summary kept on the whole record. */
    fun addRecordFeatureSummary(record: AnalysisRecord, feature: GeneFeature) {
        record.summaryFeatures += feature
    }

    /** Name of the feature as written in headers. */
    fun featureLabel(feature: GeneFeature): String = GeneFeature.encode(feature)

    /**
     * Registers both features of [pair], the first relative to the second; [withSecond] also
     * exports the second one's own columns. A null pair adds nothing.
     */
    fun addPairColumns(
        record: AnalysisRecord,
        params: ExportParameters,
        pair: Pair<GeneFeature, GeneFeature>?,
        withSecond: Boolean
    ) {
        if (pair == null) return
        addFeatureColumns(record, params, pair.first)
        record.relativeFeatures[pair.first] = pair.second
        if (withSecond) addFeatureColumns(record, params, pair.second)
    }
}
