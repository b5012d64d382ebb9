package com.fentatro.search

import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.mitool.repertoire.CallMutationsParams
import com.fentatro.mitool.repertoire.FrameShiftMode
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.Variant

/**
 * Translates NT variants into amino-acid variants and attaches each NT variant's
 * [Variant.aaVariantKey] back-reference.
 *
 * NT variants that translate to the same AA sequence share one AaVariant.
 *
 * Processing model: the translator consumes a materialized list of [Variant]s (one batch),
 * groups them by translated AA sequence, and — when limits or frame-shift filters reject any AA
 * variants — returns a [VariantBatch] in which the affected variants are re-marked (and, if
 * requested, filtered out).
 */
class VariantAaTranslator(
    parents: List<Parent>,
    private val params: CallMutationsParams,
) {
    private val aaScoring: AffineGapAlignmentScoring<AminoAcidSequence> = params.aaScoring

    /** Reading frame per parent id. */
    val parentFrames: Map<String, Int>

    private val parentAaSequences: Map<String, AminoAcidSequence>

    init {
        val frames = mutableMapOf<String, Int>()
        for (p in parents) {
            // Parents missing from frameByParent default to frame 0. The stop-codon warning is
            // printed only for those defaulted parents, never for ones given an explicit frame.
            val frame = params.frameByParent[p.id] ?: run {
                // Default to frame 0. Warn when the parent has internal stop codons at frame 0 —
                // the ORF frame can then be given via callMutations.frameByParent.
                val aaFrame0 = AminoAcidSequence.translate(p.seq, 0)
                val stopCount = aaFrame0.numberOfStops()
                if (stopCount > 0)
                    System.err.println(
                        "WARNING: parent '${p.id}' has $stopCount stop codon(s) in frame 0 — " +
                        "supply parents in reading frame (ORF at position 0) or set callMutations.frameByParent."
                    )
                0
            }
            frames[p.id] = frame
        }
        parentFrames = frames
        // Each parent is translated once in its chosen frame and reused as the alignment reference
        // for every group. A repeated parent id keeps only its last entry in both maps.
        parentAaSequences = parents.associate { p ->
            p.id to AminoAcidSequence.translate(p.seq, parentFrames.getValue(p.id))
        }
    }

    /**
     * Processes a materialized list of [Variant]s (one batch) and returns a [VariantBatch] with:
     * - [VariantBatch.aaVariants]    – one entry per unique reported AA sequence (sorted by key)
     * - [VariantBatch.variants]      – NT variants with `aaVariantKey` set (null for frame-shifts and
     *                                  AA-mutation-limit violations); filtered per `dropAaMutationsExceeded`
     * - [VariantBatch.frameShifts]   – number of frame-shifted NT variants (from TRIPLET pre-check or AA_MISMATCH trigger)
     * - [VariantBatch.numberOfExceedAaMutations], [VariantBatch.readsWithExceedAaMutations]
     *                                – variants (and their reads) exceeding the AA mutation limits
     */
    fun buildAaVariants(variants: List<Variant>, stage: String?): VariantBatch {
        val outVariants = mutableListOf<Variant>()
        // One group per unique translated AA sequence; AaVariants are sorted on flush.
        val byAaKey = HashMap<AminoAcidSequence, AaSequenceGroup>()
        var frameShiftCount = 0L

        // -----------------------------------------------------------------------
        // One pass over all alignments
        // -----------------------------------------------------------------------
        val portNt = CountingPorts.fromCollection(variants).also { if (stage != null) it.withProgressReport(stage) }
        while (true) {
            val ntVariant = portNt.take() ?: break

            val ntDelta = ntVariant.ntMutations.lengthDelta
            // Kotlin's % keeps the dividend's sign, so deltas of 1 or -4 count as off-frame, while
            // -3 and 6 count as in-frame.
            val isOffFrame = ntDelta % 3 != 0

            // TRIPLET pre-check: off-frame variants cannot be aligned at AA level; mark as frame-shift
            // up front. AA_MISMATCH decides in-frame vs frame-shift after AA alignment (per AA sequence).
            if (params.frameShiftMode == FrameShiftMode.TRIPLET && isOffFrame) {
                // In TRIPLET mode, off-frame variants get no AA key and never join a group. They
                // are counted here only, not again at flush.
                outVariants.add(ntVariant.copy(aaVariantKey = null, frameShift = true))
                frameShiftCount++
                continue
            }

            // Translate the variant sequence using the parent's registered frame.
            val frame = parentFrames[ntVariant.parentId]
                ?: error("Variant references unknown parent '${ntVariant.parentId}'")
            val abAa = AminoAcidSequence.translate(ntVariant.ntSeq.sequence, frame)
            // The group keeps the parent id of the first variant that produced this AA sequence.
            // Later variants from other parents with the same translation join this group and are
            // aligned against that first parent.
            val group = byAaKey.getOrPut(abAa) {
                AaSequenceGroup(AaKeyHasher.hash(abAa), abAa, ntVariant.parentId)
            }
            // Counts every NT variant in the group, including off-frame ones under AA_MISMATCH.
            group.alignmentCount++
            // Track whether this AA sequence has any in-frame derivation; AA_MISMATCH uses this to
            // decide whether the whole group is frame-shifted (all off-frame AND exceeds threshold).
            if (!isOffFrame) group.inFrame = true
            // The key is assigned before groups are judged. It is cleared again below if its group
            // is rejected.
            outVariants.add(ntVariant.copy(aaVariantKey = group.aaKey, frameShift = false))
        }

        // -----------------------------------------------------------------------
        // Flush: materialize surviving AaVariants, identify AA_MISMATCH frame-shifts.
        // -----------------------------------------------------------------------
        val aaVariantsFinal = ArrayList<AaVariant>(byAaKey.size)
        val frameShiftedKeys = HashSet<String>()
        val excessMutKeys = HashSet<String>()

        // HashMap iteration order is unspecified, so the order of AaVariants comes only from the
        // sort below.
        for (group in byAaKey.values) {
            // AA mutations are computed first so AA_MISMATCH can decide frame-shift before keeping
            // the entry.
            val mutations = alignAminoAcids(aaScoring, parentAaSequences.getValue(group.parentId), group.aaSequence).mutations

            // AA_MISMATCH: a group with zero in-frame derivations whose AA mutation count exceeds
            // frameShiftAaThreshold is frame-shifted. Checked before the generic mutation-limit filter.
            if (params.frameShiftMode == FrameShiftMode.AA_MISMATCH &&
                !group.inFrame &&
                mutations.size() > params.frameShiftAaThreshold
            ) {
                frameShiftedKeys.add(group.aaKey)
                continue
            }

            // The fraction limit is measured against the parent's AA length, not the variant's.
            if (exceedsMutationLimits(mutations.size(), parentAaSequences.getValue(group.parentId).size())) {
                excessMutKeys.add(group.aaKey)
                continue
            }
            aaVariantsFinal.add(
                AaVariant(
                    aaVariantKey = group.aaKey,
                    parentId = group.parentId,
                    aaSeq = group.aaSequence,
                    aaMutations = mutations,
                    ntVariantCount = group.alignmentCount,
                )
            )
        }
        if (aaVariantsFinal.size > 1) aaVariantsFinal.sortWith(AaVariantKeyComparator())

        // Common fast-path: nothing was rejected, so no compaction is needed.
        if (frameShiftedKeys.isEmpty() && excessMutKeys.isEmpty()) {
            // Both comparators used on return order variants by variantKey.
            return VariantBatch(
                variants = outVariants.sortedWith(VariantIdComparator()),
                aaVariants = aaVariantsFinal,
                frameShifts = frameShiftCount,
                numberOfExceedAaMutations = 0,
                readsWithExceedAaMutations = 0,
                moleculesWithExceedAaMutations = 0,
            )
        }

        // Some AaVariants were rejected. Variants of frame-shifted groups are marked as frame-shifted,
        // and excess-AA variants are either filtered out entirely or kept with the flag set (depending
        // on `dropAaMutationsExceeded`). frameShiftCount must account for the AA_MISMATCH additions.
        val rebranded = outVariants.map { v ->
            when (v.aaVariantKey) {
                in frameShiftedKeys -> v.copy(aaVariantKey = null, frameShift = true)
                in excessMutKeys -> v.copy(aaVariantKey = null, aaMutationsExceeded = true)
                else -> v
            }
        }

        // Counted on outVariants, because rebranded entries already have their key set to null and
        // would no longer match frameShiftedKeys.
        val aaFrameShifts = outVariants.count { it.aaVariantKey in frameShiftedKeys }.toLong()
        // Taken before filtering, so the exceed counts include variants that
        // dropAaMutationsExceeded removes.
        val exceededAs = rebranded.filter { it.aaMutationsExceeded }
        val filtered = if (params.dropAaMutationsExceeded) rebranded.filter { !it.aaMutationsExceeded } else rebranded

        return VariantBatch(
            variants = filtered.sortedWith(VariantSortComparator()),
            aaVariants = aaVariantsFinal,
            frameShifts = frameShiftCount + aaFrameShifts,
            numberOfExceedAaMutations = exceededAs.size.toLong(),
            readsWithExceedAaMutations = exceededAs.sumOf { it.readCount },
            moleculesWithExceedAaMutations = exceededAs.sumOf { it.moleculeCount ?: 0L },
        )
    }

    private class AaSequenceGroup(
        val aaKey: String,
        val aaSequence: AminoAcidSequence,
        val parentId: String,
    ) {
        /** Total NT alignment contributions that mapped to this AA sequence. */
        var alignmentCount: Int = 0
        /** True once at least one in-frame derivation targets this AA sequence. Used by AA_MISMATCH. */
        var inFrame: Boolean = false
    }

    /**
     * A negative limit disables that check. Example: 3 mutations over a 100-residue parent gives
     * 0.03, which passes a 0.05 fraction limit. An empty parent skips the fraction check.
     */
    private fun exceedsMutationLimits(aaMutationCount: Int, seqLength: Int): Boolean {
        if (params.maxAaMutations >= 0 && aaMutationCount > params.maxAaMutations) return true
        if (params.maxAaMutationFraction >= 0.0 && seqLength > 0 &&
            aaMutationCount.toDouble() / seqLength > params.maxAaMutationFraction) return true
        return false
    }

}
