package io.lorvivel.core

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** A set of chain names (TRA, TRB, IGH, ...). */
data class Chains @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val items: Set<String>
) {
    fun intersects(other: Chains) = items.any { it in other.items }

    override fun toString() = items.joinToString(",")
}
