/*
 * Holds affine gap costs, read from JSON whose type is "affine".
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("affine")
data class AffineGap(
    val openPenalty: Int,
    val extensionPenalty: Int
) : GapPenaltySchema {
}
