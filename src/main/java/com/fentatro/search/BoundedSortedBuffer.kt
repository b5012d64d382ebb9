package com.fentatro.search

import java.util.Arrays

/**
 * Keeps the greatest elements according to the comparator, at most as many as the array holds.
 * Elements are stored in ascending order; [toList] returns them from greatest to least.
 */
class BoundedSortedBuffer<T : Any>(
    private val elements: Array<T>,
    private val comparator: Comparator<T>
) {
    init {
        // Capacity zero would make a full buffer read first() of an empty array.
        check(elements.isNotEmpty())
    }

    private var size = 0
    fun add(elem: T) {
        if (size == elements.size) {
            val worstElement = elements.first()
            if (comparator.compare(elem, worstElement) < 0)
            // too bad candidate
                return
        }
        // Searches only the filled prefix; a miss is turned into its insertion point.
        var index = Arrays.binarySearch(elements, 0, size, elem, comparator)
        if (index < 0)
            index = -1 - index
        if (size < elements.size) {
            if (index != size)
                System.arraycopy(elements, index, elements, index + 1, size - index)
            size += 1
        } else {
            if (index == 0) // the <elem> is the worst
                return
            // Full: drop elements[0], shift [1, index) left, store at index-1; [1,3,5] plus 4
            // gives [3,4,5].
            index -= 1
            System.arraycopy(elements, 1, elements, 0, index)
        }
        elements[index] = elem
    }

    fun toList(): List<T> {
        return if (size < elements.size)
            Arrays.copyOf(elements, size).reversed()
        else
            elements.reversed()
    }

    companion object
}
