package com.fentatro.search

import com.fentatro.core.Range
import io.lorvivel.core.GeneFeature

/**
 * Where the feature regions of [schema] lie inside [feature]'s sequence: those whose both ends
 * the record can place there, with their schema index. Gene-type regions are not placed.
 */
fun FeatureRecord.regionAnnotation(feature: GeneFeature, schema: AnnotationSchema): RegionAnnotation =
    RegionAnnotation(schema, schema.indexedRegions.mapNotNull { (index, region) ->
        val f = region.feature ?: return@mapNotNull null
        val begin = positionOf(feature, f.firstPoint) ?: return@mapNotNull null
        val end = positionOf(feature, f.lastPoint) ?: return@mapNotNull null
        if (begin < 0 || end <= begin) null else Range(begin, end) to index
    })
