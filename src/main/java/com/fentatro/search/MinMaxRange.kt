/*
 * An integer range with an optional upper bound; subtracting shifts both ends and keeps a null max
 * unbounded.
 */
package com.fentatro.search

data class MinMaxRange(val min: Int, val max: Int?) {
    val isFixedLength: Boolean
        get() = max != null && min == max

    operator fun minus(other: Int) = MinMaxRange(min - other, max?.minus(other))
}
