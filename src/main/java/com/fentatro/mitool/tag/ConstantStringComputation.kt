/*
 * Returns one fixed string value for every row. It reads no tags, so it names none and counts as
 * non-sequence.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank
import com.fentatro.search.StringTagValue

class ConstantStringComputation(
    private val constant: StringTagValue,
): TagTransformationSteps.TagComputation {
    override val valueType = TagValueType.NonSequence

    override val tagNames = emptySet<String>()

    override fun compute(values: Array<Rank?>): Rank = constant
}
