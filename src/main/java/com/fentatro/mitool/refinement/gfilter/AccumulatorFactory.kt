/*
 * Produces fresh Accumulator instances, one per create call.
 */
package com.fentatro.mitool.refinement.gfilter

fun interface AccumulatorFactory<I, out O> {
    fun create(): Accumulator<I, O>
}
