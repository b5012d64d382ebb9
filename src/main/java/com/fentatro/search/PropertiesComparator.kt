package com.fentatro.search

import com.fentatro.util.sorting.SortingProperty

/** Order by sorting properties: by the first, then by the next on ties. */
object PropertiesComparator {
    @JvmStatic
    fun <T> of(properties: List<SortingProperty<in T, *>>): Comparator<T> = Comparator { a, b ->
        for (property in properties) {
            val c = property.compare(a, b)
            if (c != 0) return@Comparator c
        }
        0
    }
}
