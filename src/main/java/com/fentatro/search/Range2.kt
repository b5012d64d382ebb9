/*
 * A pair of bounds with value equality. It prints one value when both bounds match, else
 * lower~upper.
 */
package com.fentatro.search

class Range2<T : Comparable<T>>(
    val lower: T,
    val upper: T,
) {
    override fun toString(): String {
        return if (lower == upper) lower.toString() else "$lower~$upper"
    }

    /**
     * Combines both bounds, matching equals, so equal ranges hash alike.
     */
    override fun hashCode(): Int {
        return 31 * lower.hashCode() + upper.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Range2<*>) return false
        if (lower != other.lower) return false
        if (upper != other.upper) return false
        return true
    }


}
