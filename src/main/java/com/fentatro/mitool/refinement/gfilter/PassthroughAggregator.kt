/*
 * Aggregates by reading one property from the current input, returning null for a null input
 * instead of passing it to the property.
 */
package com.fentatro.mitool.refinement.gfilter

class PassthroughAggregator<I, O> private constructor(
    private val property: Property<in I, O?>,
) : Aggregator<I, O?> {
    /**
     * Nothing is remembered between calls.
     */
    override fun put(obj: I?): O? = if (obj == null) null else property.get(obj)

    companion object {
        operator fun <I, O> invoke(
            property: Property<in I, O?>
        ): AggregatorFactory<I, O?> {
            // Stateless, so a single instance is shared by all created aggregators
            val aggregator = PassthroughAggregator<I, O>(property)
            return AggregatorFactory { aggregator }
        }
    }
}
