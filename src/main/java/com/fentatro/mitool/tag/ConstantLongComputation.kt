/*
 * Returns one fixed long value for every row. It reads no tags, so it names none and counts as
 * non-sequence.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.LongTagValue
import com.fentatro.search.Rank

class ConstantLongComputation(
    private val constant: LongTagValue,
): TagTransformationSteps.TagComputation {
    override val valueType = TagValueType.NonSequence

    override val tagNames = emptySet<String>()

    override fun compute(values: Array<Rank?>): Rank = constant
}
