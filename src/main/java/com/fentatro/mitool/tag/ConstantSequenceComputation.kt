/*
 * Returns one fixed nucleotide value for every row. It reads no tags, so it names none and counts
 * as sequence.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.Rank

class ConstantSequenceComputation(
    private val constant: NucleotideTagValue,
): TagTransformationSteps.TagComputation {
    override val valueType = TagValueType.Sequence

    override val tagNames = emptySet<String>()

    override fun compute(values: Array<Rank?>): Rank = constant
}
