/*
 * Evaluates every input computation on the same row and passes their results to the arithmetic
 * operation, wrapping the resulting number as a long tag value.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.LongTagValue
import com.fentatro.search.Rank

class ArithmeticTagComputation(
    private val inputs: List<TagTransformationSteps.TagComputation>,
    private val operation: TagTransformationSteps.GTNArithmetic,
) : TagTransformationSteps.TagComputation {
    override val valueType = TagValueType.NonSequence
    /**
     * This is the union of all the inputs' names, so a tag read by two inputs appears only once.
     */
    override val tagNames: Set<String> =
        inputs
            .flatMap { input -> input.tagNames }
            .toSet()

    override fun compute(values: Array<Rank?>): Rank =
        LongTagValue(
            operation.action(
                TagTransformationSteps.evaluate(inputs, values)
            )
        )
}
