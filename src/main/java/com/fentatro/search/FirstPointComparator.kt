/*
 * Orders gene features ascending by the value of their firstPoint property.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

class FirstPointComparator<T> : Comparator<GeneFeature> {
    override fun compare(o1: GeneFeature, o2: GeneFeature) = compareValues(o1.firstPoint, o2.firstPoint)
}
