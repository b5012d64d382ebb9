package com.fentatro.core.alignment.kaligner2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.kaligner1.AbstractKAlignerParameters
import com.fentatro.core.alignment.kaligner1.KAligner
import com.fentatro.core.sequence.NucleotideSequence

/**
 * Parameters of the k-mer seeded aligner (see com.fentatro.search.ParentAligner): the k-mer seeding
 * that picks candidate references and the affine-gap alignment that scores them.
 */
data class KAlignerParameters2 @JsonCreator constructor(
    /** Length of the seeding k-mers. */
    @JsonProperty("mapperKValue") val mapperKValue: Int,
    /** Step between the read positions whose k-mers are looked up. */
    @JsonProperty("mapperMinSeedsDistance") val mapperMinSeedsDistance: Int,
    /** A reference takes part in alignment if it has at least this share of the best reference's seed hits. */
    @JsonProperty("mapperRelativeMinScore") val mapperRelativeMinScore: Float,
    /** Whether the alignment may start after the reference start (else the whole reference start is aligned). */
    @JsonProperty("floatingLeftBound") val floatingLeftBound: Boolean,
    /** Whether the alignment may end before the reference end. */
    @JsonProperty("floatingRightBound") val floatingRightBound: Boolean,
    /** Alignments scoring below this are dropped. */
    @JsonProperty("absoluteMinScore") var absoluteMinScore: Int,
    /** Alignments scoring below this share of the best alignment's score are dropped. */
    @JsonProperty("relativeMinScore") var relativeMinScore: Float,
    /** At most this many alignments are kept, best first. */
    @JsonProperty("maxHits") val maxHits: Int,
    /** Substitution and gap scores of the alignment. */
    @JsonProperty("scoring") override val scoring: AffineGapAlignmentScoring<NucleotideSequence>
) : AbstractKAlignerParameters {
    /**
     * The full positional parameter list. Only the parameters above are used; the mapper's cluster
     * scores and limits ([mapperAbsoluteMinClusterScore] ... [mapperMaxSeedsDistance]) and the
     * [alignmentStopPenalty] are taken and dropped.
     */
    constructor(
        mapperKValue: Int,
        @Suppress("UNUSED_PARAMETER") mapperKMersPerPosition: Int,
        floatingLeftBound: Boolean,
        floatingRightBound: Boolean,
        @Suppress("UNUSED_PARAMETER") mapperAbsoluteMinClusterScore: Int,
        @Suppress("UNUSED_PARAMETER") mapperExtraClusterScore: Int,
        @Suppress("UNUSED_PARAMETER") mapperAbsoluteMinScore: Int,
        mapperRelativeMinScore: Float,
        @Suppress("UNUSED_PARAMETER") mapperMatchScore: Int,
        @Suppress("UNUSED_PARAMETER") mapperMismatchScore: Int,
        @Suppress("UNUSED_PARAMETER") mapperOffsetShiftScore: Int,
        @Suppress("UNUSED_PARAMETER") mapperSlotCount: Int,
        @Suppress("UNUSED_PARAMETER") mapperMaxClusters: Int,
        @Suppress("UNUSED_PARAMETER") mapperMaxClusterIndels: Int,
        @Suppress("UNUSED_PARAMETER") mapperMinSeeds: Int,
        mapperMinSeedsDistance: Int,
        @Suppress("UNUSED_PARAMETER") mapperMaxSeedsDistance: Int,
        @Suppress("UNUSED_PARAMETER") alignmentStopPenalty: Int,
        absoluteMinScore: Int,
        relativeMinScore: Float,
        maxHits: Int,
        scoring: AffineGapAlignmentScoring<NucleotideSequence>
    ) : this(
        mapperKValue, mapperMinSeedsDistance, mapperRelativeMinScore, floatingLeftBound, floatingRightBound,
        absoluteMinScore, relativeMinScore, maxHits, scoring
    )

    override fun clone() = copy()

    /** A gene aligner with these thresholds and bounds (the mapper's seeding is not used for it). */
    override fun createAligner() =
        KAligner(scoring, floatingLeftBound, floatingRightBound, absoluteMinScore, relativeMinScore, maxHits)
}
