/*
 * Gap penalty variants, picked in JSON by the "type" property.
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
sealed interface GapPenaltySchema
