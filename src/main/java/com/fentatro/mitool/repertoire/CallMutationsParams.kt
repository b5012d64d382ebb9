package com.fentatro.mitool.repertoire

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.BLASTMatrix
import com.fentatro.core.sequence.AminoAcidSequence

/**
 * Mutation calling / translation params.
 */
data class CallMutationsParams(
    /** Frame-shift detection mode; [FrameShiftMode.AA_MISMATCH] by default. */
    @JsonProperty("frameShiftMode") val frameShiftMode: FrameShiftMode = FrameShiftMode.AA_MISMATCH,
    /** AA-mismatch threshold for [FrameShiftMode.AA_MISMATCH]. */
    @JsonProperty("frameShiftAaThreshold") val frameShiftAaThreshold: Int = 10,
    /** Frame keyed by parent; empty by default. */
    @JsonProperty("frameByParent") val frameByParent: Map<String, Int> = emptyMap(),
    /** Amino-acid alignment scoring. */
    @JsonProperty("aaScoring") val aaScoring: AffineGapAlignmentScoring<AminoAcidSequence>
        = AffineGapAlignmentScoring.getAminoAcidBLASTScoring(BLASTMatrix.BLOSUM62, -100, -100),
    /** Maximum allowed AA mutations; -1 by default. */
    @JsonProperty("maxAaMutations") val maxAaMutations: Int = -1,
    /** Maximum allowed AA mutations fraction; -1 by default. */
    @JsonProperty("maxAaMutationFraction") val maxAaMutationFraction: Double = -1.0,
    /** Whether rows exceeding the AA mutation limits are dropped. */
    @JsonProperty("dropAaMutationsExceeded") val dropAaMutationsExceeded: Boolean = false,
) : RepertoireParams {
    override fun command(): RepertoireCommandDescriptor.CallMutationsCmd {
        return RepertoireCommandDescriptor.CallMutationsCmd
    }
}
