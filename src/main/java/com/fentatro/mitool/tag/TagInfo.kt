/*
 * Describes one tag by its role, value type, name and index, with JSON property names for each
 * field. Tags sort by role, then by name, then by index.
 */
package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.app.ValidationException
import com.fentatro.search.DataClass

@DataClass(asJson = true)
data class TagInfo(
    @JsonProperty("type") val type: TagType,
    @JsonProperty("valueType") val valueType: TagValueType,
    @JsonProperty("name") val name: String,
    @JsonProperty("index") val index: Int
) : Comparable<TagInfo> {
    init {
        // A tag with the Targets role must hold Sequence or SequenceAndQuality, and any other
        // value type throws ValidationException during construction.
        if (type == TagType.Targets)
            if (valueType !in arrayOf(TagValueType.SequenceAndQuality, TagValueType.Sequence))
                throw ValidationException("Target tag $name should be sequence", false)
    }

    /**
     * Roles are ranked by ordinal, which follows the order of the TagType declaration. Example:
     * two tags with the same role and name and indices 2 and 5 compare as negative.
     */
    override fun compareTo(other: TagInfo): Int =
        type.ordinal.compareTo(other.type.ordinal)
            .let { if (it != 0) it else name.compareTo(other.name) }
            .let { if (it != 0) it else index compareTo other.index }
}
