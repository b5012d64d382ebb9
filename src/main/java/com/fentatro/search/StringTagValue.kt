/*
 * Wraps a String as a terminal Rank; toString() gives the text unchanged, and equality, hashing
 * and lexicographic order all follow it.
 */
package com.fentatro.search

/**
 * String tag value
 */
@SerializedBy(com.fentatro.mitool.tag.IO.StringTagValueSerializer::class)
public class StringTagValue(public val text: String) : Rank {
    override val isTerminal: Boolean
        get() = true

    override fun next(): Rank = this

    override fun toString(): String = text

    override fun hashCode(): Int = text.hashCode()
    override fun equals(other: Any?): Boolean =
        when (other) {
            is StringTagValue -> text == other.text
            else -> false
        }

    override fun compareTo(other: Rank): Int {
        // Any other Rank type makes this cast throw ClassCastException.
        other as StringTagValue
        return text.compareTo(other.text)
    }
}
