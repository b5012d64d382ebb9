/*
 * Combines two accumulators so that every input goes to both, and the result is the pair of their
 * two results.
 */
package com.fentatro.mitool.refinement.gfilter

class PairAccumulator<I, O1, O2> private constructor(
    private val accumulator1: Accumulator<I, O1>,
    private val accumulator2: Accumulator<I, O2>
) : Accumulator<I, Pair<O1, O2>> {
    /**
     * Inputs reach the first accumulator, then the second.
     */
    override fun put(obj: I) {
        accumulator1.put(obj)
        accumulator2.put(obj)
    }

    override fun calculate(): Pair<O1, O2> = accumulator1.calculate() to accumulator2.calculate()

    companion object {
        operator fun <I, O1, O2> invoke(
            acc1: AccumulatorFactory<I, O1>,
            acc2: AccumulatorFactory<I, O2>
        ): AccumulatorFactory<I, Pair<O1, O2>> {
            // Each call to create() makes a new pair by calling create() on both wrapped
            // factories.
            return AccumulatorFactory { PairAccumulator(acc1.create(), acc2.create()) }
        }
    }
}
