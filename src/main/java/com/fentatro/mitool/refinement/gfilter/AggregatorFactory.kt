package com.fentatro.mitool.refinement.gfilter

/** Makes [Aggregator]s, one for each run. */
fun interface AggregatorFactory<I, O> {
    fun create(): Aggregator<I, O>
}
