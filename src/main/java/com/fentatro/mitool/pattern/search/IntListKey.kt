/*
 * Wraps an integer list so it can serve as a JSON map key, written as comma-joined text and
 * ordered by length first, then element by element.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonSerialize(keyUsing = IntListKeySerializer::class)
@JsonDeserialize(keyUsing = IntListKeyDeserializer::class)
data class IntListKey(@JsonValue val list: List<Int>)
    : Comparable<IntListKey> {
    override fun compareTo(other: IntListKey): Int {
        // Shorter lists sort first, so [9] comes before [1, 2].
        if (list.size < other.list.size) return -1
        if (list.size > other.list.size) return 1
        list.forEachIndexed { i, v ->
            if (other.list.size <= i) return 1
            val compare = v.compareTo(other.list[i])
            if (compare != 0) return compare
        }
        return 0
    }

    override fun toString(): String = list.toString()
}
