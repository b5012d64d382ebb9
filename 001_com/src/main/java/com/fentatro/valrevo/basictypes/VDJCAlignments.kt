package com.fentatro.valrevo.basictypes

import com.fentatro.core.sequence.NSequenceWithQuality
import io.lorvivel.core.GeneFeature

/**
 * The alignments of one read: holds the sequence of each gene feature the read covers.
 *
 * @param features the sequence of each covered feature
 */
class VDJCAlignments(private val features: Map<GeneFeature, NSequenceWithQuality>) {
    /** The sequence of the feature in this read, or null when the read does not cover it. */
    fun e(feature: GeneFeature): NSequenceWithQuality? = features[feature]
}
