/*
 * Carries the tag info and export parameters that column functions share, plus the placeholder
 * strings they write for special values. When blank is true, most placeholders become empty,
 * notCoveredMarker becomes a dash, and untranslatableMarker keeps its text. The feature helpers
 * choose a placeholder for gene features and switch to the no-D-gene value for features that
 * involve the D segment.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagsInfo
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneType

class CalcContext(val tagsInfo: TagsInfo, val bundle: ExportParameters, val blank: Boolean) {
    val untranslatableMarker = "cant_translate_to_aa"
    val undefinedValue = if (blank) "" else "undefined"
    val contaminationValue = if (blank) "" else "contamination"
    val noTagValue = if (blank) "" else "no_tag"
    val cantDistinguishValue = if (blank) "" else "cant_distinguish"
    private val noDGeneValue = if (blank) "" else "no_d_gene"
    val noGeneValue = if (blank) "" else "no_gene"
    val regionNotCoveredValue = if (blank) "" else "region_not_covered"
    val notCoveredMarker = if (blank) "-" else "region_not_covered"
    /**
     * The four helpers differ only in taking one feature or several and in which fallback they
     * pass. Each returns a placeholder string and never reads any feature's content.
     */
    fun featureValue(f: TagRecord, feature: GeneFeature) =
        resolveFeatures(GeneFeatures(feature), f, regionNotCoveredValue)

    fun featuresValue(f: TagRecord, features: GeneFeatures) =
        resolveFeatures(features, f, regionNotCoveredValue)

    fun featureValueOrUncovered(f: TagRecord, feature: GeneFeature) =
        resolveFeatures(GeneFeatures(feature), f, notCoveredMarker)

    fun featuresValueOrUncovered(f: TagRecord, features: GeneFeatures) =
        resolveFeatures(features, f, notCoveredMarker)

    // Features around the D segment are reported as missing D when no D gene is present
    private fun resolveFeatures(features: GeneFeatures, f: TagRecord, s: String): String {
        val needD = features.features.firstOrNull {
            it in setOf(
                GeneFeature.VDJunction, GeneFeature.DCDR3Part, GeneFeature.DJJunction
            )
        } != null
        // For example, DCDR3Part on a record with no Diversity genes returns "no_d_gene", or ""
        // when blank.
        if (needD && f.genesOf(GeneType.Diversity).isEmpty()) {
            return noDGeneValue
        }
        return s
    }
}
