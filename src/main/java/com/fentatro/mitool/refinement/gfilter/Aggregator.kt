package com.fentatro.mitool.refinement.gfilter

/** Turns each input into an output, possibly keeping state between inputs. */
interface Aggregator<I, O> {
    fun put(obj: I?): O
}
