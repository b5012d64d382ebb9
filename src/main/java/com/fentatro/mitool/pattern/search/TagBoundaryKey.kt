/*
 * A tag name paired with a side, usable as a map key in both the binary format and JSON. It sorts
 * by name and then by side.
 */
package com.fentatro.mitool.pattern.search

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fentatro.mitool.pattern.syntax.Side
import com.fentatro.search.DataClass

@DataClass(serializer = TagBoundaryKeySerializer::class)
@JsonSerialize(keyUsing = TagBoundaryKeyAsKeySerializer::class)
@JsonDeserialize(keyUsing = TagBoundaryKeyAsKeyDeserializer::class)
public data class TagBoundaryKey(
    public val name: String,
    public val side: Side
) : Comparable<TagBoundaryKey> {
    override fun compareTo(other: TagBoundaryKey): Int = comparator.compare(this, other)
    /**
     * Matches the JSON key format "name:side", which the key deserializer splits again.
     */
    override fun toString(): String = "$name:$side"

    companion object {
        /**
         * Orders by name first, so side only breaks ties between equal names.
         */
        private val comparator = compareBy(TagBoundaryKey::name, TagBoundaryKey::side)
    }
}
