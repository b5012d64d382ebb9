/*
 * Lets a sorting property over T1 sort T2 values by first converting each T2 with mapping. The
 * wrapped property then extracts or compares the converted values. Two mapped properties relate
 * only when their mappings are equal.
 */
package com.fentatro.search

import com.fentatro.util.sorting.SortingProperty
import com.fentatro.util.sorting.SortingPropertyRelation
import java.util.Comparator
import java.util.function.Function

class MappedSortingProperty<T2, T1, P>(
    private val property: SortingProperty<in T1, P>,
    private val mapping: Function<T2, T1>
) : SortingProperty<T2, P> {
    private val comparator: Comparator<in P> = property.propertyComparator

    override fun getPropertyComparator(): Comparator<in P> =
        comparator

    override fun get(obj: T2): P = property.get(mapping.apply(obj))

    override fun compare(o1: T2, o2: T2): Int = property.compare(mapping.apply(o1), mapping.apply(o2))

    override fun relationTo(other: SortingProperty<*, *>): SortingPropertyRelation =
        if (other !is MappedSortingProperty<*, *, *>) SortingPropertyRelation.None
        else if (mapping != other.mapping) SortingPropertyRelation.None else property.relationTo(other.property)
}
