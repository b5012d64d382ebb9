package com.fentatro.search

import com.fentatro.util.sorting.SortingProperty
import java.util.function.ToIntFunction

/** Hash of the values of sorting properties: equal by all properties, equal hash. */
object PropertiesHash {
    @JvmStatic
    fun <T> of(properties: List<SortingProperty<in T, *>>): ToIntFunction<T> = ToIntFunction { obj ->
        var hash = 1
        for (property in properties)
            hash = 31 * hash + property.get(obj).hashCode()
        hash
    }
}
