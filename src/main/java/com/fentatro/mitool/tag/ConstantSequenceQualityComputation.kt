/*
 * Returns one fixed sequence-with-quality value for every row. It reads no tags, so its set of tag
 * names stays empty.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank
import com.fentatro.search.SequenceQualityTagValue

class ConstantSequenceQualityComputation(
    private val constant: SequenceQualityTagValue,
): TagTransformationSteps.TagComputation {
    override val valueType = TagValueType.SequenceAndQuality

    override val tagNames = emptySet<String>()

    override fun compute(values: Array<Rank?>): Rank = constant
}
