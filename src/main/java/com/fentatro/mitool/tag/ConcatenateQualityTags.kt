/*
 * Joins sequence-with-quality tag values end to end, in array order, into a single
 * sequence-with-quality value.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank
import com.fentatro.search.SequenceBuilder2
import com.fentatro.search.SequenceQualityTagValue

object ConcatenateQualityTags : (Array<Rank?>) -> Rank {
    override fun invoke(values: Array<Rank?>): Rank {
        // The capacity is the summed length of all the parts. Every element must be a non-null
        // SequenceQualityTagValue, or the cast throws.
        val quality = SequenceBuilder2()
            .ensureCapacity(
                values.sumOf { (it as SequenceQualityTagValue).data.size() }
            )
            .apply {
                values.forEach { append((it as SequenceQualityTagValue).data) }
            }
            .build()
        return SequenceQualityTagValue(quality)
    }
}
