package com.fentatro.valrevo.vdjaligners

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import io.lorvivel.core.GeneFeature

/**
 * How D genes ([geneFeatureToAlign]) are aligned between V and J: hits scoring at least
 * [absoluteMinScore] and [relativeMinScore] of the best, at most [maxHits].
 */
class DAlignerParameters(
    val geneFeatureToAlign: GeneFeature,
    val scoring: AffineGapAlignmentScoring<NucleotideSequence>,
    val absoluteMinScore: Float,
    val relativeMinScore: Float,
    val maxHits: Int
)
