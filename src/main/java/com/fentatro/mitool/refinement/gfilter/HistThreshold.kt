package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty

/** The half of a histogram (relative to a threshold) whose groups are accepted. */
enum class HistHalf {
    Low,
    High
}

/** How a threshold that splits the groups with one value is made whole. */
enum class HistThresholdRoundingMode {
    /** All groups with the threshold value become high. */
    AllEqualHigh,

    /** All groups with the threshold value become low. */
    AllEqualLow
}

/**
 * Splits values into low and high: values above [value] are high, values below are low, and of the
 * groups with exactly [value] the first [highAtValue] are high.
 */
data class HistThreshold(
    @JsonProperty("value") val value: Double,
    @JsonProperty("highAtValue") val highAtValue: Long
) : Comparable<HistThreshold> {
    /** Lower thresholds make more values high. */
    override fun compareTo(other: HistThreshold): Int {
        val c = value.compareTo(other.value)
        return if (c != 0) c else other.highAtValue.compareTo(highAtValue)
    }

    companion object {
        /** Values equal to [value] are low. */
        @JvmStatic
        fun equalIsLow(value: Double) = HistThreshold(value, 0)

        /** Values equal to [value] are high. */
        @JvmStatic
        fun equalIsHigh(value: Double) = HistThreshold(value, Long.MAX_VALUE)

        /** Every value is high. */
        @JvmField
        val ALL_HIGH = equalIsHigh(Double.NEGATIVE_INFINITY)

        /** [threshold] with its equal values all high or all low by [mode]; unchanged without a mode. */
        @JvmStatic
        fun round(threshold: HistThreshold, mode: HistThresholdRoundingMode?): HistThreshold = when (mode) {
            null -> threshold
            HistThresholdRoundingMode.AllEqualHigh -> equalIsHigh(threshold.value)
            HistThresholdRoundingMode.AllEqualLow -> equalIsLow(threshold.value)
        }
    }
}
