/*
 * Evaluates the input computations on the row and hands their results to the supplied function.
 * The value type is whatever the caller declares, and the tag names are the union of the inputs'
 * names.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank

class FunctionTagComputation(
    override val valueType: TagValueType,
    private val inputs: List<TagTransformationSteps.TagComputation>,
    private val function: (Array<Rank?>) -> Rank
) : TagTransformationSteps.TagComputation {
    override val tagNames: Set<String> =
        inputs
            .flatMap { it.tagNames }
            .toSet()

    override fun compute(values: Array<Rank?>) =
        function(TagTransformationSteps.evaluate(inputs, values))
}
