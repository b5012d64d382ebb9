package com.fentatro.search

import com.fentatro.core.sequence.Sequence

/**
 * Shift-and (bitap) form of a [SequenceMotif] of at most 63 positions: bit p of the mask of a code
 * is set when motif position p allows that code. A substitution costs the bits the position would
 * carry.
 */
class BitapPattern<S : Sequence<S>>(
    val motif: SequenceMotif<S>,
    private val maxSubstitutions: Int
) {
    init {
        require(motif.size() in 1..63) { "Bitap motif length must be 1..63, was ${motif.size()}." }
    }

    internal val masks: LongArray = LongArray(motif.alphabet.size()) { code ->
        var mask = 0L
        for (p in 0 until motif.size())
            if (motif.allows(code.toByte(), p)) mask = mask or (1L shl p)
        mask
    }

    /** Mean bit cost of a substitution over the motif positions. */
    val averageMismatchPenalty: Double = motif.matchBitScore() / motif.size()

    /**
     * Matcher of the motif with at most [substitutions] substitutions (capped by the pattern's
     * own limit) inside target[from, to), reporting hits by increasing start position.
     */
    fun substitutionOnlyMatcherFirst(substitutions: Int, target: S, from: Int, to: Int): BitapMatcher<S> =
        BitapMatcher(this, minOf(substitutions, maxSubstitutions).coerceAtLeast(0), target, from, to)
}

/**
 * Scans target[from, to) for the motif with at most [maxSubstitutions] substitutions. Each
 * [findNext] returns the start of the next hit, with the fewest substitutions for its end
 * ([numberOfErrors]), or -1 when the scan is over.
 */
class BitapMatcher<S : Sequence<S>> internal constructor(
    val pattern: BitapPattern<S>,
    private val maxSubstitutions: Int,
    val target: S,
    from: Int,
    private val to: Int
) {
    private val states = LongArray(maxSubstitutions + 1)
    private var position = from
    private val matchBit = 1L shl (pattern.motif.size() - 1)

    var numberOfErrors: Int = -1
        private set

    fun findNext(): Int {
        while (position < to) {
            val mask = pattern.masks[target.codeAt(position).toInt()]
            // states[d] bit p: motif[0..p] ends here with at most d substitutions.
            var previous = states[0]
            states[0] = ((previous shl 1) or 1L) and mask
            for (d in 1..maxSubstitutions) {
                val current = states[d]
                states[d] = (((current shl 1) or 1L) and mask) or ((previous shl 1) or 1L)
                previous = current
            }
            val end = position++
            for (d in 0..maxSubstitutions)
                if (states[d] and matchBit != 0L) {
                    numberOfErrors = d
                    return end - pattern.motif.size() + 1
                }
        }
        numberOfErrors = -1
        return -1
    }
}
