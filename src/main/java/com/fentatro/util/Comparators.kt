package com.fentatro.util

/**
 * Orders lists element by element with this comparator; on a common prefix the shorter list comes
 * first.
 */
fun <T> Comparator<T>.listComparator(): Comparator<List<T>> {
    val elementComparator = this
    return Comparator { a, b ->
        for (i in 0 until minOf(a.size, b.size)) {
            val c = elementComparator.compare(a[i], b[i])
            if (c != 0) return@Comparator c
        }
        a.size.compareTo(b.size)
    }
}

/** [listComparator] with the natural order of the elements. */
fun <T : Comparable<T>> listComparator(): Comparator<List<T>> = naturalOrder<T>().listComparator()

/** Lexicographic order of arrays; on a common prefix the shorter array comes first. */
fun <T : Comparable<T>> compare(a: Array<T>, b: Array<T>): Int {
    for (i in 0 until minOf(a.size, b.size)) {
        val c = a[i].compareTo(b[i])
        if (c != 0) return c
    }
    return a.size.compareTo(b.size)
}

/**
 * [compare] for arrays whose elements are not typed as Comparable; elements at the same position
 * must be comparable with each other, or a ClassCastException is thrown.
 */
@Suppress("UNCHECKED_CAST")
fun compareUnsafe(a: Array<Any>, b: Array<Any>): Int {
    for (i in 0 until minOf(a.size, b.size)) {
        val c = (a[i] as Comparable<Any>).compareTo(b[i])
        if (c != 0) return c
    }
    return a.size.compareTo(b.size)
}
