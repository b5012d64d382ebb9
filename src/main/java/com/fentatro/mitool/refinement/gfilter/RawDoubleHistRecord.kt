/*
 * Histogram bin pairing a value with its count; steak is their product.
 */
package com.fentatro.mitool.refinement.gfilter

data class RawDoubleHistRecord(
    val value: Double,
    val count: Long
) {
    val steak = value * count
}
