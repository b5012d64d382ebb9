package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.sequence.AminoAcidSequence

/**
 * Global alignment (affine gaps: a gap of k letters scores open + (k - 1) * extension) of the whole
 * of [seq2] to the whole of [seq1]; the mutations turn [seq1] into [seq2].
 */
fun alignAminoAcids(
    scoring: AffineGapAlignmentScoring<AminoAcidSequence>,
    seq1: AminoAcidSequence,
    seq2: AminoAcidSequence,
): Alignment<AminoAcidSequence> = SequenceAligner.align(scoring, seq1, seq2)
