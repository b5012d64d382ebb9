package com.fentatro.search

/**
 * A property of entities with a hash of it: entities with equal properties have equal hashes, so
 * sorting by hash and then by property keeps equal properties together.
 */
abstract class HashedProperty<T, P> {
    abstract fun hashCode(entity: T): Int

    abstract fun getPropertyComparator(): Comparator<P>

    abstract fun property(entity: T): P

    /** Orders entities by their properties. */
    fun entityComparator(): Comparator<T> {
        val comparator = getPropertyComparator()
        return Comparator { a, b -> comparator.compare(property(a), property(b)) }
    }

    /** Orders entities by unsigned hash and then by property: the order of [HashBucketSorter]. */
    fun sortingComparator(): Comparator<T> {
        val comparator = entityComparator()
        return Comparator { a, b ->
            val c = Integer.compareUnsigned(hashCode(a), hashCode(b))
            if (c != 0) c else comparator.compare(a, b)
        }
    }
}
