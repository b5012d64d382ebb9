package com.fentatro.valrevo.qc.checks

/**
 * The two thresholds of a check (middle <= upper). Both bounds are inclusive: a value equal to a
 * bound gets the better status.
 */
data class QcCheckWithBoundaries(val middle: Double, val upper: Double)
