/*
 * A Jackson-mapped rule that names a capture group, either by name or by index, and the tag that
 * group fills; a null name or index is left out of the JSON.
 */
package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

data class GroupToTag(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("groupName") val groupName: String? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("groupIndex") val groupIndex: Int? = null,
    @JsonProperty("tagName") val tagName: String
) {
    init {
        // The != between the two null tests acts as an exclusive or, so setting both or neither
        // throws IllegalArgumentException at construction.
        require(groupIndex == null != (groupName == null)) { "Exactly one of 'groupName' and 'groupIndex' must be set for group to tag mapping." }
    }
}
