/*
 * Holds ordered lists of annotation regions built from gene types or gene features, numbered from
 * 1, with lookups by number and from number text to region name. All constructors are private, so
 * instances come only from the three companion presets, and the vararg constructors wrap each
 * element in AnnotationRegion before calling the primary one.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType

/**
 * Defines a schema for a RegionAnnotation
 */
class AnnotationSchema private constructor(regions: List<AnnotationRegion>) {
  /**
   * Numbering starts at 1, so in cdrFeatures CDR1 gets 1 and CDR3 gets 3.
   */
  val indexedRegions = regions.mapIndexed { index, region -> index + 1 to region }
  val regionsByIndex = indexedRegions.toMap()
  /**
   * Keys are the index as decimal text, and values are region names.
   */
  val indicesByName = regionsByIndex.map { (index, region) -> index.toString() to region.name }.toMap()

  private constructor(vararg regions: GeneFeature) : this(regions.map { AnnotationRegion(it) })

  private constructor(vararg regions: GeneType) : this(regions.map { AnnotationRegion(it) })

  companion object {
    val geneTypes = AnnotationSchema(GeneType.Variable, GeneType.Diversity, GeneType.Joining, GeneType.Constant)
    val cdrFeatures = AnnotationSchema(GeneFeature.CDR1, GeneFeature.CDR2, GeneFeature.CDR3)
    val features = AnnotationSchema(
        GeneFeature.V5UTR, GeneFeature.L1,
        GeneFeature.VIntron, GeneFeature.L2,
        GeneFeature.FR1, GeneFeature.CDR1, GeneFeature.FR2,
        GeneFeature.CDR2, GeneFeature.FR3, GeneFeature.CDR3,
        GeneFeature.FR4InFrame,
        GeneFeature.CExon1
    )
  }
}
