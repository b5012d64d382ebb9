/*
 * Adapts one ReferencePoint to PositionResolver, passing the given feature and that point to the
 * record's positionOf.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.ReferencePoint

data class ReferencePointUniversalWrapper(private val referencePoint: ReferencePoint) : PositionResolver {
  override fun resolvePosition(rec: FeatureRecord, f: GeneFeature) = rec.positionOf(f, referencePoint)
}
