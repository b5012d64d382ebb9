package com.fentatro.search

/**
 * Hashing and ordering of entities by one of their properties; equal properties must give equal
 * hash codes. On-disk sorting groups entities by [hashCode] and orders them by [comparator].
 */
interface HashStrategy {
    /** Order of the property values. */
    val propertyComparator: Comparator<*>

    fun hashCode(entity: Any): Int

    fun property(entity: Any): Any?

    /** Orders entities by their [property] under [propertyComparator]. */
    fun comparator(): Comparator<Any> = Comparator { a, b ->
        @Suppress("UNCHECKED_CAST")
        (propertyComparator as Comparator<Any?>).compare(property(a), property(b))
    }
}
