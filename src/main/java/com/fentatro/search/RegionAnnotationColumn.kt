/*
 * Builds the region annotation of gene under the preset's schema and renders it as a string.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.RegionAnnotationSchemaPreset

import io.lorvivel.core.GeneFeature

fun RegionAnnotationColumn(
    context: CalcContext,
    data: FeatureRecord,
    schemaPreset: RegionAnnotationSchemaPreset,
    gene: GeneFeature
): String {
    // The context parameter is not read, so this column has no fallback value.
    val annotation = data.regionAnnotation(gene, schemaPreset.schema)
    return annotation.toAnnotationString()
}
