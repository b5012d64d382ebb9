/*
 * Orders map entries by a key computed from each entry's value, from largest to smallest, by
 * passing the two keys to compareValues in swapped order.
 */
package com.fentatro.mitool.stats

class TagStatReportCompareByDescending<T>(
    private val sortKeyDescending: (T) -> Comparable<*>?
) : java.util.Comparator<Map.Entry<List<String>, T>> {
    /**
     * compareValues ranks null below any value, so with the swap an entry whose key is null sorts
     * last.
     */
    override fun compare(o1: Map.Entry<List<String>, T>, o2: Map.Entry<List<String>, T>) =
        compareValues(
            sortKeyDescending(o2.value),
            sortKeyDescending(o1.value)
        )
}
