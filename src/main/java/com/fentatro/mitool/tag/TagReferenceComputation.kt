/*
 * Reads one tag straight from the row at the tag info's index and takes its value type from that
 * info. The result may be null.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank

class TagReferenceComputation(
    private val info: TagInfo,
    private val tag: TagTransformationSteps.GTNTag,
): TagTransformationSteps.TagComputation {
    override val valueType = info.valueType

    override val tagNames = setOf(tag.name)

    override fun compute(values: Array<Rank?>): Rank? = values[info.index]
}
