package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import io.lorvivel.core.GeneFeature

/** The export argument being set up, as the column builders see it. */
typealias CmdExportContext = AnalysisRecord
typealias CmdExportSpec = AnalysisRecord
typealias FeatureExportSpec = AnalysisRecord

/**
 * An export argument that notes what its columns will read: gene features (with the feature they
 * are taken relative to), tags, germline and mutations.
 */
abstract class AnalysisRecord : AnalysisRecordState() {
    /** Features whose sequence columns are exported. */
    val features: MutableSet<GeneFeature> = LinkedHashSet()
    /** Feature -> the feature its positions or mutations are counted against. */
    val relativeFeatures: MutableMap<GeneFeature, GeneFeature> = LinkedHashMap()
    /** Features exported with their detail columns (positions, annotation). */
    val detailFeatures: MutableSet<GeneFeature> = LinkedHashSet()
    /** Features exported with a summary column. */
    val summaryFeatures: MutableSet<GeneFeature> = LinkedHashSet()
    val tags: MutableSet<TagInfo> = LinkedHashSet()
    var needsGermline = false
    var needsMutations = false

    fun addFeature(feature: GeneFeature) {
        features += feature
    }

    /** Asks the reader of the data to provide [feature]. */
    fun addFeature(ctx: AnalysisContext, feature: GeneFeature) {
        ctx.requiredFeatures += feature
    }

    /** Adds every tag of [type]; throws when the data has none. */
    fun addTag(ctx: AnalysisContext, type: TagType) {
        val found = ctx.tagsInfo.allTagsOfType(type)
        if (found.isEmpty()) throw ValidationException("$cmdArgName: no tags of type $type in the input", false)
        tags += found
    }

    /** Adds the tag named [name]; throws when the data has no such tag. */
    fun addTag(ctx: AnalysisContext, name: String) {
        tags += ctx.tagsInfo.getOptional(name)
            ?: throw ValidationException("$cmdArgName: no tag $name in the input", false)
    }

    /** Germline columns need the gene library of the input. */
    fun addGermline(params: ExportParameters) {
        if (!params.withGeneLibrary)
            throw ValidationException("$cmdArgName: germline sequences need the gene library", false)
        needsGermline = true
    }

    fun validateExportParams(params: ExportParameters) {
        if (params.tagsInfos.isEmpty()) throw ValidationException("$cmdArgName: no input to export", false)
    }
}
