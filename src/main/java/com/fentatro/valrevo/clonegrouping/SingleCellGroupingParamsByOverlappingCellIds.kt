package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName
import kotlin.math.ceil
import kotlin.math.max

/**
 * Groups clones that share enough cell barcodes: a clone joins a bigger one when their common
 * cells reach [minOverlapForSmaller] of the smaller and [minOverlapForBigger] of the bigger.
 * With [countCellBarcodesWithOneClone] off, cells with a single clone are left out of the base of
 * the thresholds. With [thresholdForAssigningLeftoverCells] set, cells left after grouping are
 * given to the group their clones point to.
 */
@JsonTypeName("SingleCellGroupingByOverlappingCellIds")
data class SingleCellGroupingParamsByOverlappingCellIds(
    val nonFunctional: ForNonFunctional,
    val minOverlapForSmaller: Threshold,
    val minOverlapForBigger: Threshold,
    val countCellBarcodesWithOneClone: Boolean,
    val thresholdForAssigningLeftoverCells: Threshold?
) : CloneGroupingParams {
    /**
     * At least [absolute] cells and at least the share [relative] of a set of cells, rounded up.
     */
    data class Threshold(val absolute: Int, val relative: Double) {
        fun calculateThreshold(size: Int): Int = max(absolute, ceil(relative * size).toInt())
    }

    /** What is done with non-functional clones. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = ForNonFunctional.DontProcess::class, name = "dontProcess"),
        JsonSubTypes.Type(value = ForNonFunctional.ProcessWithFunctional::class, name = "processWithFunctional"),
        JsonSubTypes.Type(value = ForNonFunctional.OverlapWithFoundGroups::class, name = "overlapWithFoundGroups")
    )
    sealed interface ForNonFunctional {
        /** They are left out of groups. */
        object DontProcess : ForNonFunctional

        /** They are grouped as if they were functional. */
        object ProcessWithFunctional : ForNonFunctional

        /**
         * After grouping, a non-functional clone joins the one group whose cells overlap its own
         * by both thresholds.
         */
        data class OverlapWithFoundGroups(
            val minOverlapForClone: Threshold,
            val minOverlapForGroup: Threshold
        ) : ForNonFunctional
    }
}
