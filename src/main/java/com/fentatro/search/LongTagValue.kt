/*
 * Wraps a Long as a terminal Rank whose next() returns itself; equality, hashing and order all
 * follow the wrapped number.
 */
package com.fentatro.search

/**
 * Integer tag value
 */
@SerializedBy(com.fentatro.mitool.tag.IO.LongTagValueSerializer::class)
public class LongTagValue(public val value: Long) : Rank {
    override val isTerminal: Boolean
        get() = true

    override fun next(): Rank = this

    override fun toString(): String = value.toString()

    override fun hashCode(): Int = value.hashCode()
    override fun equals(other: Any?): Boolean =
        when (other) {
            is LongTagValue -> value == other.value
            else -> false
        }

    override fun compareTo(other: Rank): Int {
        // Comparing with any other Rank type throws ClassCastException here.
        other as LongTagValue

        return value.compareTo(other.value)
    }
}
