package com.fentatro.search

import io.lorvivel.core.GeneFeature

/**
 * Column registration of the feature export arguments.
 */
object FeatureColumns {
    fun addFeatureColumns(context: CmdExportContext, params: ExportParameters, feature: GeneFeature) =
        ExportChecks.addFeatureColumns(context, params, feature)

    /** The feature is also written in the export's own columns (its summary). */
    fun addExportColumns(context: CmdExportContext, feature: GeneFeature) =
        ExportChecks.addFeatureSummary(context, feature)

    /**
     * Pair arguments given as an untyped pair: only an [AnalysisRecord] with a pair of features
     * registers anything.
     */
    @JvmOverloads
    fun addColumns(spec: CmdArgSpec, params: ExportParameters, pair: Pair<*, *>?, withSecond: Boolean = true) {
        val first = pair?.first as? GeneFeature ?: return
        val second = pair.second as? GeneFeature ?: return
        if (spec is AnalysisRecord) ExportChecks.addPairColumns(spec, params, first to second, withSecond)
    }

    @JvmOverloads
    fun addFeaturePair(
        context: CmdExportSpec,
        params: ExportParameters,
        pair: Pair<GeneFeature, GeneFeature>?,
        withSecond: Boolean = true
    ) = ExportChecks.addPairColumns(context, params, pair, withSecond)

    fun addFeature(context: FeatureExportSpec, params: ExportParameters, feature: GeneFeature) =
        ExportChecks.addFeatureColumns(context, params, feature)

    /** [feature] is read relative to [relativeTo] (positions, mutations). */
    fun addRelativeFeature(context: FeatureExportSpec, feature: GeneFeature, relativeTo: GeneFeature) {
        context.relativeFeatures[feature] = relativeTo
    }

    /** Only the feature's own column, no details. */
    fun addFeatureOnly(context: FeatureExportSpec, feature: GeneFeature) {
        context.addFeature(feature)
    }
}

/** Mutation columns compare with the germline, so they need both. */
fun prepareMutations(context: CmdExportContext, params: ExportParameters) {
    context.addGermline(params)
    context.needsMutations = true
}

/** Germline export: needs the gene library. */
fun prepareExport(context: CmdExportContext, params: ExportParameters) {
    context.addGermline(params)
}

/** Appends tag columns by tag name. */
object TagAppender {
    fun appendTag(context: CmdExportSpec, params: ExportParameters, name: String) {
        if (params.tagsInfos.none { it.getOptional(name) != null })
            throw com.fentatro.app.ValidationException("${context.cmdArgName}: no tag $name in the input", false)
        params.tagsInfos.firstNotNullOf { it.getOptional(name) }.let { context.tags += it }
    }
}
