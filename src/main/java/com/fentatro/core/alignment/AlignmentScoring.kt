package com.fentatro.core.alignment

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

/**
 * Scores of letter pairs for an alignment; the gap model is up to the implementation.
 */
interface AlignmentScoring<S : Sequence<S>> {
    /** Score of letter code [from] (first sequence) aligned against letter code [to] (second sequence). */
    fun getScore(from: Byte, to: Byte): Int

    /** Highest score of any letter against itself. */
    val maximalMatchScore: Int
}

/** Shared part of the matrix scorings: a substitution matrix of `alphabet.size()²` entries, row = first letter. */
abstract class AbstractMatrixAlignmentScoring<S : Sequence<S>>(
    @get:JsonIgnore val alphabet: Alphabet<S>,
    @get:JsonProperty("subsMatrix") val subsMatrix: IntArray
) : AlignmentScoring<S> {
    /** In JSON the alphabet is given by its id (see [Alphabets.byId]). */
    @get:JsonProperty("alphabet")
    val alphabetId: Byte get() = alphabet.id

    init {
        require(subsMatrix.size == alphabet.size() * alphabet.size()) { "Wrong matrix size." }
    }

    override fun getScore(from: Byte, to: Byte): Int = subsMatrix[from * alphabet.size() + to]

    @get:JsonIgnore
    override val maximalMatchScore: Int = (0 until alphabet.size()).maxOf { subsMatrix[it * alphabet.size() + it] }
}

internal object ScoringMatrices {
    /**
     * [match] on the diagonal of the basic letters and [mismatch] off it; a pair with a wildcard gets the
     * mean of the scores of the basic letters it stands for, rounded.
     */
    fun symmetric(alphabet: Alphabet<*>, match: Int, mismatch: Int): IntArray =
        fromBasic(alphabet) { a, b -> if (a == b) match else mismatch }

    /** Fills the matrix from scores of basic letter codes, averaging over the letters behind each wildcard. */
    fun fromBasic(alphabet: Alphabet<*>, basicScore: (Byte, Byte) -> Int): IntArray {
        val size = alphabet.size()
        return IntArray(size * size) { idx ->
            val first = alphabet.codeToWildcard((idx / size).toByte())
            val second = alphabet.codeToWildcard((idx % size).toByte())
            if (first.isBasic && second.isBasic) basicScore(first.code, second.code)
            else {
                var sum = 0
                for (a in first.basicCodes) for (b in second.basicCodes) sum += basicScore(a, b)
                Math.round(sum.toDouble() / (first.basicSize * second.basicSize)).toInt()
            }
        }
    }
}
