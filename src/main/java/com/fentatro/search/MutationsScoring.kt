package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence

/** Alignment score of a sequence against itself changed by mutations, without aligning. */
object MutationsScoring {
    /**
     * Score of [seq1] aligned to `mutations.mutate(seq1)` along the mutations: each kept letter
     * scores against itself, a substitution by its pair, an indel by the gap penalty (with affine
     * gaps a run of adjacent indels of one kind opens once and extends for the rest).
     */
    @JvmStatic
    fun <S : Sequence<S>> score(seq1: S, mutations: Mutations<S>, scoring: AlignmentScoring<S>): Double {
        var score = 0L
        val changedLetters = HashSet<Int>()
        for (i in 0 until mutations.size()) {
            val m = mutations.getMutation(i)
            score += if (MutationCodes.isSubstitution(m))
                scoring.getScore(MutationCodes.fromCode(m), MutationCodes.code(m))
            else gapScore(scoring, i > 0 && isGapRun(mutations.getMutation(i - 1), m))
            if (!MutationCodes.isInsertion(m)) changedLetters += MutationCodes.position(m)
        }
        for (p in 0 until seq1.size())
            if (p !in changedLetters) score += scoring.getScore(seq1.codeAt(p), seq1.codeAt(p))
        return score.toDouble()
    }

    /** Whether [next] extends the gap of [previous]: deletions of adjacent letters, or insertions at one place. */
    private fun isGapRun(previous: Int, next: Int): Boolean {
        val p = MutationCodes.position(previous)
        val n = MutationCodes.position(next)
        return when {
            MutationCodes.isDeletion(previous) && MutationCodes.isDeletion(next) -> n == p + 1
            MutationCodes.isInsertion(previous) && MutationCodes.isInsertion(next) -> n == p
            else -> false
        }
    }

    private fun gapScore(scoring: AlignmentScoring<*>, continuesRun: Boolean): Int = when (scoring) {
        is LinearGapAlignmentScoring -> scoring.gapPenalty
        is AffineGapAlignmentScoring -> if (continuesRun) scoring.gapExtensionPenalty else scoring.gapOpenPenalty
        else -> throw IllegalArgumentException("Unsupported scoring: ${scoring::class.java.name}")
    }
}

/** Whether the mutation writes a wildcard letter (an N, say); deletions write none. */
fun isWildcard(mutation: Int): Boolean =
    !MutationCodes.isDeletion(mutation) && NucleotideSequence.ALPHABET.isWildcard(MutationCodes.code(mutation))

/** Global alignment of two whole sequences, for sequences with wildcards that mutations cannot score. */
fun alignMutated(
    scoring: AlignmentScoring<NucleotideSequence>,
    seq1: NucleotideSequence,
    seq2: NucleotideSequence
): Alignment<NucleotideSequence> = SequenceAligner.align(scoring, seq1, seq2)

/** The mutation codes of each group in turn, as one sequence. */
fun <T> kotlin.sequences.Sequence<T>.flatMapIterable(
    transform: (T) -> CloneMutationGroups.MutationGroup
): kotlin.sequences.Sequence<Int> = flatMap { transform(it).mutations.asSequence() }

/** Mutations of the codes, put in position order (codes at one position keep their order). */
fun <S : Sequence<S>> kotlin.sequences.Sequence<Int>.mutationsOf(alphabet: Alphabet<S>): Mutations<S> =
    Mutations(alphabet, *sortedBy { MutationCodes.position(it) }.toList().toIntArray())
