/*
 * Orders clone regions by their info's comparator() value, with null values sorting first.
 */
package com.fentatro.search

import java.util.Comparator

class ByCountComparator : Comparator<CloneRegion> {
    override fun compare(o1: CloneRegion, o2: CloneRegion): Int {
        return compareValues(o1.info.comparator(), o2.info.comparator())
    }
}
