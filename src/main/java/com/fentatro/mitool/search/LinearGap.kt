/*
 * Holds one gap penalty, read when JSON type is "linear".
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("linear")
data class LinearGap(
    val gapPenalty: Int
) : GapPenaltySchema
