package com.fentatro.mitool.refinement.gfilter

import kotlin.math.log10

val List<RawDoubleHistRecord>.count: Long
    get() = sumOf { it.count }

val List<RawDoubleHistRecord>.sum: Double
    get() = sumOf { it.steak }

fun List<RawDoubleHistRecord>.toXY(): List<XY> = map { XY(it.value, it.count.toDouble()) }

/**
 * With errorOnNonPositive false, non-positive values pass through: log10 gives -Infinity for zero
 * and NaN for negatives.
 */
fun List<RawDoubleHistRecord>.RawDoubleHistRecordLLog10(errorOnNonPositive: Boolean = true): List<RawDoubleHistRecord> = map {
    require(!errorOnNonPositive || it.value > 0) { "require hist with strictly positive support" }
    it.copy(value = log10(it.value))
}

fun List<XY>.XYLLog10(errorOnNonPositive: Boolean = true): List<XY> = map {
    require(!errorOnNonPositive || it.x > 0) { "require hist with strictly positive support" }
    it.copy(x = log10(it.x))
}

/**
 * Each y is divided by the total of all y, so the results sum to one; an empty list stays empty.
 */
fun List<XY>.normalize(): List<XY> = sumOf { it.y }.let { sum -> map { it.copy(y = it.y / sum) } }
