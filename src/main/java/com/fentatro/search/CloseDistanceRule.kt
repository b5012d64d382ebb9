/*
 * Accepts a pair of clone regions when the distance between their sequences, both trimmed to the
 * same V/J boundaries, is at most the threshold.
 */
package com.fentatro.search

import com.fentatro.valrevo.util.VJPair

class CloseDistanceRule(
    private val distance: SequenceDistance,
    private val threshold: Double
) : Clusterizer.PairRule() {
    override fun accepts(first: CloneRegion, second: CloneRegion, vj: VJPair<Int>): Boolean =
        distance.compute(first.trimmedSequence(vj), second.trimmedSequence(vj)) <= threshold
}
