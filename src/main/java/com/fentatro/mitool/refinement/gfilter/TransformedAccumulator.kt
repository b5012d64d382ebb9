/*
 * Wraps an accumulator so puts pass straight to it and calculate maps its result through a
 * transformer function.
 */
package com.fentatro.mitool.refinement.gfilter

class TransformedAccumulator<I, OI, O>(private val acc: Accumulator<I, OI>,
                                       private val transformer: (OI) -> O) : Accumulator<I, O> {
    override fun put(obj: I) = acc.put(obj)

    override fun calculate(): O = transformer(acc.calculate())

    companion object {
        // Wraps a factory: each create builds a new inner accumulator from accFactory that uses
        // the same transformer.
        operator fun <I, OI, O> invoke(accFactory: AccumulatorFactory<I, OI>,
                          transformer: (OI) -> O): AccumulatorFactory<I, O> = AccumulatorFactory { TransformedAccumulator(accFactory.create(), transformer) }
    }
}
