/*
 * Collects inputs through put and yields a result from calculate.
 */
package com.fentatro.mitool.refinement.gfilter

interface Accumulator<I, out O> {
    fun put(x: I)
    fun calculate(): O
}
