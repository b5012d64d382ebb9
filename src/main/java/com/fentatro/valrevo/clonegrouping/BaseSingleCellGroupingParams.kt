/*
 * Carries two integer limits for base single-cell clone grouping, tagged for Jackson polymorphic
 * deserialization.
 */
package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("BaseSingleCellGrouping")
data class BaseSingleCellGroupingParams(
    val maxCountOfChainsInACell: Int,
    val maxDifferentVJPairsPerGroup: Int
) : CloneGroupingParams
