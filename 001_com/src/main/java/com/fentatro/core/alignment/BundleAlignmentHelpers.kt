package com.fentatro.core.alignment

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.Sequence

/** Score of a banded global alignment. */
class BandedAlignment(val score: Float)

/** Score of [sequence] aligned to itself: the best score an alignment against it can reach. */
fun <S : Sequence<S>> AbstractPresetBundleRaw.Companion.maxScore(scoring: AlignmentScoring<S>, sequence: S): Int =
    (0 until sequence.size()).sumOf { scoring.getScore(sequence.codeAt(it), sequence.codeAt(it)) }

/** Same as [maxScore]. */
fun <S : Sequence<S>> AbstractPresetBundleRaw.a.a(scoring: AlignmentScoring<S>, sequence: S): Int =
    AbstractPresetBundleRaw.maxScore(scoring, sequence)

/** Banded global alignment of the two ranges, see [BandedAligner.alignGlobal]. */
fun <S : Sequence<S>> AbstractPresetBundleRaw.a.a(
    scoring: AlignmentScoring<S>,
    seq1: S, seq2: S,
    offset1: Int, length1: Int,
    offset2: Int, length2: Int,
    width: Int
): BandedAlignment =
    BandedAlignment(BandedAligner.alignGlobal(scoring, seq1, seq2, offset1, length1, offset2, length2, width).toFloat())
