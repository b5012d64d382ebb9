/*
 * Extracts the subsequence for a gene feature. A simple feature maps to one range of the
 * partitioning. A composite feature maps to several ranges, whose pieces are joined in order into
 * one new sequence; a feature the partitioning cannot place yields null.
 */
package com.fentatro.search

import com.fentatro.core.Range
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.PartitionedSequence

abstract class AbstractPartitionedSequence<S : Sequence2<S>> : PartitionedSequence<S> {
    final override fun getFeature(geneFeature: GeneFeature): S? {
        if (!geneFeature.isComposite) {
            val range = partitioning.getRange(geneFeature) ?: return null
            return getSequence(range)
        }

        val ranges = partitioning.getRanges(geneFeature) ?: return null

        if (ranges.size == 1) {
            val range = ranges[0]
            return getSequence(range)
        }

        // The total length is summed first so the builder is sized once. For example, ranges of
        // lengths 10 and 15 reserve 25.
        var len = 0
        for (r in ranges) {
            len += r.length()
        }

        val first = getSequence(ranges[0])
        val result = first.builder.ensureCapacity(len).append(first)

        for (i in 1 until ranges.size) {
            val r = ranges[i]
            result.append(getSequence(r))
        }
        return result.createAndDestroy() as S
    }
}
