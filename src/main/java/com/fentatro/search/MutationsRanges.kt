package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence

/**
 * Transformations of mutations relative to range in original sequence.
 */
object MutationsRanges {
    /**
     * Returns mutated range of the sequence.
     *
     * @param sequence original sequence
     * @param mutations mutations object applied to the original sequence
     * @param range range of original sequence
     * @return [range] of [mutations] applied to [sequence]
     */
    @JvmStatic
    fun <S : Sequence<S>> getMutatedRange(sequence: S, mutations: Mutations<S>, range: Range): S =
        mutations.mutate(sequence).getRange(convertRangeToSeq2(mutations, range))

    /**
     * Converts original range and mutations to the range in result of applying mutations to the original sequence.
     *
     * @param mutations mutations to be applied to original sequence
     *                  with coordinates of original sequence
     * @param range range in original sequence
     * @return range in result of applying [mutations] to the original sequence
     */
    @JvmStatic
    fun <S : Sequence<S>> convertRangeToSeq2(
        mutations: Mutations<S>,
        range: Range
    ): Range {
        // corresponding position in new sequence
        val fromPosition = mutations.convertToSeq2Position(range.lower)

        // position is still NOT shifted, we have position of first non-deleted nucl
        var newFrom = normalizePosition(fromPosition)

        // shift by the number of deletions at the start position of the range
        var shift = 0
        // Counts only deletions positioned exactly at range.lower; deletions further inside the
        // range do not move the start.
        for (m in mutations.asArray())
            if (getPosition(m) == range.lower && isDeletion(m))
                ++shift
        // Moves the start back by those deletions. The end below gets no such shift.
        newFrom -= shift
        val newTo = normalizePosition(mutations.convertToSeq2Position(range.upper))
        return Range(newFrom, newTo)
    }

    /**
     * Difference between [a] and [b] Mutations, by default for default alignment scores
     */
    @JvmStatic
    fun diffMutations(
        sequence: NucleotideSequence,
        a: Mutations<NucleotideSequence>,
        b: Mutations<NucleotideSequence>,
        scoring: AlignmentScoring<NucleotideSequence> = defaultNucleotideScoring()
    ) = diffMutationsInRange(sequence, a, b, scoring, Range(0, sequence.size()))

    /**
     * Difference between [a] and [b] Mutations in [range] for custom alignment scoring system
     */
    @JvmStatic
    fun diffMutationsInRange(
        sequence: NucleotideSequence,
        a: Mutations<NucleotideSequence>,
        b: Mutations<NucleotideSequence>,
        scoring: AlignmentScoring<NucleotideSequence>,
        range: Range
    ): MutationsDifference {
        // Substitution-only sets keep original coordinates, so no alignment is needed. Equal sets
        // give an empty difference. Otherwise both variants of the range are realigned.
        val diff =
            if (a.countOfIndels() == 0 && b.countOfIndels() == 0) {
                a.invert().combineWith(b)
            } else if (a == b) {
                Mutations.EMPTY_NUCLEOTIDE_MUTATIONS
            } else {
                // Both sets are moved to range-local coordinates before being applied to the
                // subsequence; the alignment result is moved back by range.from.
                val myRefSubSeq = a.move(-range.from).mutate(sequence.getRange(range))
                val target = b.move(-range.from).mutate(sequence.getRange(range))
                SequenceAligner.align(scoring, myRefSubSeq, target).mutations.move(range.from)
            }
        return MutationsDifference(sequence, a, range, diff)
    }

    /**
     * Affine gap scoring: opening -10, extension -1, substitution scores from buildScoreMatrix.
     */
    @JvmStatic
    fun defaultNucleotideScoring(): AlignmentScoring<NucleotideSequence> {
        val alphabet = NucleotideSequence.ALPHABET
        val scoringMatrix = buildScoreMatrix(alphabet)
        val gapPenalty = -10
        val extendPenalty = -1
        return AffineGapAlignmentScoring(alphabet, scoringMatrix, gapPenalty, extendPenalty)
    }

    /**
     * Normalize position for cases like insertion (-1) or deletion at 0
     */
    @JvmStatic
    fun normalizePosition(position: Int): Int =
        when {
            // Decodes negative results of convertToSeq2Position, for example -3 -> 2 and -1 -> 0.
            position < -1 -> -(position + 1)
            position == -1 -> 0
            else -> position
        }

    /**
     * Row-major layout with the code of the first letter plus the code of the second times
     * alphabet size; basic matches score 5, all other pairs start at -4.
     */
    private fun buildScoreMatrix(alphabet: NucleotideAlphabet): IntArray {
        val matrix = IntArray(alphabet.size() * alphabet.size()) { -4 }
        // simple code matches
        for (i in 0 until alphabet.size()) {
            matrix[i + i * alphabet.size()] = 5
        }
        require(matrix.size == alphabet.size() * alphabet.size()) { "Wrong matrix size." }
        // Pairs of two basic letters keep the diagonal and -4 values. Any pair with a wildcard
        // gets a weighted average.
        for (first in alphabet.allWildcards) for (other in alphabet.allWildcards) {
            if (first.isBasic && other.isBasic) continue
            var score = 0
            for (i in 0 until first.basicSize) // scoring first relative to other
                score += if (other.matches(first.basicCodes[i])) 5 else -4
            for (i in 0 until other.basicSize) // scoring other relative to first
                score += if (first.matches(other.basicCodes[i]))
                    20 // priority to other
                else
                    -16 // priority to other
            // The weights 20 and -16 are four times 5 and -4, so the score stays between -4 and 5,
            // with the side of other counting four times. For N then A: (-7 + 20) / 8 = 1. For A
            // then N: (5 - 28) / 17 = -1, since integer division truncates toward zero.
            score /= (first.basicSize + 4 * other.basicSize)
            matrix[first.code + other.code * alphabet.size()] = score
        }
        return matrix
    }

    /**
     * Applies substitutions of [right] over [left], keeping the code of [left] where the wildcard of [right] covers it.
     */
    @JvmStatic
    fun mergeMutationsLeft(
        left: Mutations<NucleotideSequence>,
        right: Mutations<NucleotideSequence>
    ): Mutations<NucleotideSequence> {
        // Only the first substitution at a position of left is consulted; mutations found only in
        // left are never output.
        val byPosition = left.asArray().groupBy { m ->
            getPosition(m)
        }
        val result = MutationsBuilder(NucleotideSequence.ALPHABET)
        right.asArray().forEach right@{ mut ->
            if (isInsertion(mut)) {
                result.append(mut)
                return@right
            }
            val position = getPosition(mut)
            val sameLeft = byPosition[position]?.find(::isSubstitution)
            if (sameLeft == null) {
                result.append(mut)
                return@right
            }
            val from = getFrom(mut)
            val leftT = getTo(sameLeft)
            val newTo = getTo(mut)
            val targetTo =
                if (newTo != leftT && NucleotideSequence.ALPHABET.isWildcard(newTo)) {
                    val newToWildcard = NucleotideSequence.ALPHABET.codeToWildcard(newTo)
                    if (wildcardMatchesCode(newToWildcard, leftT))
                        leftT
                    else
                        wildcardUnion(NucleotideSequence.ALPHABET.codeToWildcard(leftT), NucleotideSequence.ALPHABET.codeToWildcard(newTo))
                } else newTo
            // A merge that lands back on the original letter is dropped instead of written as a
            // no-op substitution.
            if (from != targetTo)
                result.append(getSubstitutionCode(position, from, targetTo))
        }
        return result.createAndDestroy()
    }

    /**
     * Keeps mutations of [right] present in [left] and merges substitutions at the same positions.
     */
    @JvmStatic
    fun mergeMutationsRight(
        left: Mutations<NucleotideSequence>,
        right: Mutations<NucleotideSequence>
    ): Mutations<NucleotideSequence> {
        val byPosition = left.asArray().groupBy { m ->
            getPosition(m)
        }
        val result = MutationsBuilder(NucleotideSequence.ALPHABET)
        right.asArray().forEach right@{ mut ->
            val position = getPosition(mut)
            val forPositionLeft = byPosition[position] ?: emptyList()
            // An identical encoded mutation in left is kept as is; any other insertion or deletion
            // of right is dropped.
            if (forPositionLeft.contains(mut)) {
                result.append(mut)
                return@right
            }
            if (!isSubstitution(mut))
                return@right
            val sameLeft = forPositionLeft.find(::isSubstitution)
            // Substitutions of right without a substitution of left at the same position are
            // dropped.
            sameLeft ?: return@right
            val from = getFrom(mut)
            val leftTo = getTo(sameLeft)
            val newTo = getTo(mut)
            val targetTo =
                when {
                    leftTo == newTo ->
                        // identical substitution
                        leftTo
                    NucleotideSequence.ALPHABET.isWildcard(leftTo) && wildcardMatchesCode(NucleotideSequence.ALPHABET.codeToWildcard(leftTo), newTo) ->
                        // new code matches more generic one
                        newTo
                    NucleotideSequence.ALPHABET.isWildcard(newTo) && wildcardMatchesCode(NucleotideSequence.ALPHABET.codeToWildcard(newTo), leftTo) ->
                        // keep generic
                        leftTo
                    else ->
                        // trying to build union of wildcards
                        wildcardUnion(NucleotideSequence.ALPHABET.codeToWildcard(leftTo), NucleotideSequence.ALPHABET.codeToWildcard(newTo))
                }
            result.append(getSubstitutionCode(position, from, targetTo))
        }
        return result.createAndDestroy()
    }

    /**
     * OR of the masks gives the wildcard covering both sets, for example A and G give R.
     */
    private fun wildcardUnion(left: NucleotideCodeInfo, right: NucleotideCodeInfo): Byte =
        NucleotideSequence.ALPHABET.maskToWildcard(left.mask or right.mask).code

    /**
     * For a wildcard code, true only when every bit of its mask is also set in leftTo.
     */
    private fun wildcardMatchesCode(leftTo: NucleotideCodeInfo, newTo: Byte): Boolean =
        if (!NucleotideSequence.ALPHABET.isWildcard(newTo))
            leftTo.matches(newTo)
        else {
            val newToWildcard = NucleotideSequence.ALPHABET.codeToWildcard(newTo)
            ((leftTo.mask xor newToWildcard.mask) and newToWildcard.mask) == 0L
        }
}
