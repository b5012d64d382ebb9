/*
 * Counts how often each exact double value occurs and tallies NaNs separately. The counts are
 * exposed as value-sorted records or as normalized XY points. The extension functions below work
 * on those record and XY lists: totals, conversion to XY, log10 of the values, and scaling counts
 * to fractions.
 */
package com.fentatro.mitool.refinement.gfilter

import gnu.trove.map.hash.TDoubleLongHashMap
import kotlin.math.log10

class RawDoubleHist {
    val data: TDoubleLongHashMap = TDoubleLongHashMap()
    var nans: Long = 0
    var sum: Double = 0.0
    var count: Long = 0

    fun add(value: Double) {
        // count includes NaNs, whereas sum and data exclude them.
        count += 1

        if (value.isNaN()) {
            nans += 1
            return
        }

        sum += value
        // Inserts 1 for a value not yet seen, or adds 1 to its existing count.
        data.adjustOrPutValue(value, 1, 1)
    }

    val range: Pair<Double, Double>
        get() {
            // With no non-NaN data the result is (+Infinity, -Infinity).
            var min = Double.POSITIVE_INFINITY
            var max = Double.NEGATIVE_INFINITY
            val it = data.iterator()
            while (it.hasNext()) {
                it.advance()
                min = minOf(min, it.key())
                max = maxOf(max, it.key())
            }
            return min to max
        }

    val records: List<RawDoubleHistRecord>
        get() {
            val r = mutableListOf<RawDoubleHistRecord>()
            val it = data.iterator()
            while (it.hasNext()) {
                it.advance()
                r += RawDoubleHistRecord(it.key(), it.value())
            }
            if (r.size > 1)
                // Sorted ascending by value because the hash map iterates in no defined order.
                r.sortBy { it.value }
            return r
        }

    val recordsNormalized: List<XY>
        get() = records.toXY().normalize()
}

val List<RawDoubleHistRecord>.count: Long
    get() = sumOf { it.count }

val List<RawDoubleHistRecord>.sum: Double
    get() = sumOf { it.steak }

fun List<RawDoubleHistRecord>.toXY(): List<XY> = map { XY(it.value, it.count.toDouble()) }

/**
 * With errorOnNonPositive false, non-positive values pass through, and log10 gives -Infinity for 0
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
 * Divides each y by the total y, so counts 1 and 3 become 0.25 and 0.75. An empty list stays
 * empty, and all-zero counts become NaN.
 */
fun List<XY>.normalize(): List<XY> = sumOf { it.y }.let { sum -> map { it.copy(y = it.y / sum) } }
