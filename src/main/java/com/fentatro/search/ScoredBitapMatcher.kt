package com.fentatro.search

import com.fentatro.core.sequence.Sequence

/**
 * Scores each hit of [matcher]: [bitScore] sums the bits of the matched positions, [bitScoreCost]
 * the bits lost at the substituted ones.
 */
class ScoredBitapMatcher<S : Sequence<S>>(private val matcher: BitapMatcher<S>) {
    var bitScore: Double = 0.0
        private set
    var bitScoreCost: Double = 0.0
        private set

    /** Start of the next hit, or -1 when there are no more. */
    fun findNext(): Int {
        val start = matcher.findNext()
        bitScore = 0.0
        bitScoreCost = 0.0
        if (start == -1) return -1
        val motif = matcher.pattern.motif
        for (p in 0 until motif.size()) {
            if (motif.allows(matcher.target.codeAt(start + p), p)) bitScore += motif.bitsAt(p)
            else bitScoreCost += motif.bitsAt(p)
        }
        return start
    }
}
