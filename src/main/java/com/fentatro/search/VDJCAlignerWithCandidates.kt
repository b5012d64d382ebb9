/*
 * Aligns one read tuple against V, J and, where aligners exist, C and D reference genes, returning
 * VDJCAlignments or reporting a failure cause to a listener. alignTuple picks partial or full
 * mode. Either mode splits the tuple into read targets and turns each target into a
 * CandidateAlignment through alignTarget. It then drops chimeric candidates, computes C and D
 * hits, keeps the best-scoring candidate, trims its hits with assignHits and converts it with
 * toAlignments. computeHits must run before getScore can include D and C scores, and assignHits
 * must run before toAlignments, which dereferences vHits and jHits with !!.
 */
package com.fentatro.search

import com.fentatro.core.alignment.batch.BatchAlignerWithBaseParameters
import com.fentatro.core.alignment.kaligner1.KAlignerParameters
import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.SequenceHistory
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.vdjaligners.KGeneAlignmentParameters
import com.fentatro.valrevo.vdjaligners.VDJCAligner
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import com.fentatro.valrevo.vdjaligners.VJAlignmentOrder
import com.fentatro.util.BitArray
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.VDJCGene
import java.util.EnumMap

class VDJCAlignerWithCandidates : VDJCAlignerBase {

    /**
     * Fails with IllegalStateException unless valid. Each gene list is copied with toList into a
     * new EnumMap. The aligners, diversity genes and chain masks are passed on as the same
     * references, so the copy shares them.
     */
    fun copy(): VDJCAlignerWithCandidates {
        check(valid)
        val map = EnumMap<GeneType, List<VDJCGene>>(GeneType::class.java)
        for ((key, value) in geneMap) {
            map[key] = value.toList()
        }
        return VDJCAlignerWithCandidates(
            parameters, map, diversityGenes,
            diversityAligner, chainsMasks,
            variableAligner, joiningAligner, constantAligner
        )
    }

    constructor(parameters: VDJCAlignerParameters) : super(parameters)

    /**
     * Used only by copy to build an instance from existing gene lists and aligners instead of
     * building them from parameters.
     */
    private constructor(
        parameters: VDJCAlignerParameters,
        geneMap: EnumMap<GeneType, List<VDJCGene>>,
        diversityGenes: List<VDJCGene>, diversityAligner: DiversityAligner?,
        chainsMasks: EnumMap<GeneType, HashMap<String, BitArray>>?,
        variableAligner: GeneAligner<NucleotideSequence, VDJCGene, out GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
        joiningAligner: GeneAligner<NucleotideSequence, VDJCGene, out GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
        cAligner: GeneAligner<NucleotideSequence, VDJCGene, out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?
    ) : super(
        parameters, geneMap, diversityGenes,
        diversityAligner, chainsMasks, variableAligner, joiningAligner, cAligner
    )

    /**
     * Clones the configured KAligner parameters before setting the min scores, so the object held
     * by the gene parameters is not changed. The absolute minimum comes from getMinSumScore and
     * the relative minimum from getRelativeMinScore. Any parameter type other than the two
     * KAligner variants throws IllegalArgumentException.
     */
    override fun createBatchAligner(parameters: KGeneAlignmentParameters): BatchAlignerWithBaseParameters {
        val p = parameters.parameters.clone()

        when (p) {
            is KAlignerParameters -> {
                p.setAbsoluteMinScore(parameters.getMinSumScore())
                p.setRelativeMinScore(parameters.getRelativeMinScore())
            }

            is KAlignerParameters2 -> {
                p.setAbsoluteMinScore(parameters.getMinSumScore())
                p.setRelativeMinScore(parameters.getRelativeMinScore())
            }

            else -> throw IllegalArgumentException()
        }

        return p as BatchAlignerWithBaseParameters
    }

    /**
     * On success the alignment is recorded before it is returned; on failure alignWithListener has
     * already reported the cause to the listener.
     */
    override fun alignTuple(tuple: NSQTuple): VDJCAlignments? {
        // search and align target
        val vdjcAlignments = alignWithListener(tuple, alignmentListener())
        if (vdjcAlignments != null) {
            recordAlignment(vdjcAlignments)
            return vdjcAlignments
        } else {
            return null
        }
    }

    fun alignWithListener(tuple: NSQTuple, listener: AlignmentListener?): VDJCAlignments? {
        return if (parameters.getAllowPartialAlignments()) {
            alignPartial(tuple, listener)
        } else {
            alignFull(tuple, listener)
        }
    }

    /**
     * Candidates with at least one V or J hit get computeHits, so their scores can include D and
     * C. The best candidate must have a strictly higher score to replace the current one, so ties
     * keep the earliest target. best!! throws if createTargets returned no targets.
     */
    private fun alignPartial(tuple: NSQTuple, listener: AlignmentListener?): VDJCAlignments? {
        val targets = parameters.getReadsLayout().createTargets(tuple)
        val candidates = Array(targets.size) { i -> alignTarget(targets[i]).apply { filterChimeras() } }
        var best: CandidateAlignment? = null
        for (candidate in candidates) {
            if (!candidate.hasNoHits()) {
                candidate.computeHits()
            }
            if (best == null || best.getScore() < candidate.getScore()) {
                best = candidate
            }
        }
        val top = best!!

        if (top.hasNoHits()) {
            listener?.onFailedAlignment(VDJCAlignmentFailCause.NoHits, tuple.weight)
            return null
        }

        // The total checked here includes D and C scores when those are enabled and were computed.
        if (top.getScore() < parameters.getMinSumScore()) {
            listener?.onFailedAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        top.assignHits(parameters.getMinSumScore())

        val alignments = top.toAlignments(tuple)
        // Only the first partitioned target is inspected. The alignment is rejected when neither
        // cdr3Begin nor cdr3End, the CDR3 points moved by -3 and +3, is available in its
        // partitioning.
        if (!parameters.getAllowNoCDR3PartAlignments()
            && (!alignments.partitionedTargets[0].partitioning.isAvailable(cdr3Begin) && !alignments.partitionedTargets[0].partitioning.isAvailable(cdr3End))
        ) {
            listener?.onFailedAlignment(VDJCAlignmentFailCause.NoCDR3Parts, tuple.weight)
            return null
        }
        return alignments
    }

    /**
     * assert only fires when JVM assertions are enabled. V and J may be found in different
     * targets, but success needs both in one target. Failure causes: neither gene anywhere gives
     * NoHits, V without J gives NoJHits, and J without V gives NoVHits.
     */
    private fun alignFull(tuple: NSQTuple, listener: AlignmentListener?): VDJCAlignments? {
        val targets = parameters.getReadsLayout().createTargets(tuple)
        assert(targets.size <= 2)

        val result = Array(targets.size) { i -> alignTarget(targets[i]).apply { filterChimeras() } }

        val hasVAndJ = result.any { it.hasVAndJ() }
        val hasJ = result.any { it.hasJ() }
        val hasV = result.any { it.hasV() }
        if (!hasVAndJ) {
            if (!hasJ && !hasV) {
                listener?.onFailedAlignment(VDJCAlignmentFailCause.NoHits, tuple.weight)
            } else if (!hasJ) {
                listener?.onFailedAlignment(VDJCAlignmentFailCause.NoJHits, tuple.weight)
            } else {
                listener?.onFailedAlignment(VDJCAlignmentFailCause.NoVHits, tuple.weight)
            }
            return null
        }

        // a single candidate with both V and J is taken as is
        var best: CandidateAlignment? = null
        // best toggles: the first candidate with V and J sets it, and a second one resets it to
        // null. With at most two targets, best stays set only when exactly one target has both
        // genes. For example, [VJ, V-only] keeps the first target, and [VJ, VJ] falls through to
        // scoring every candidate.
        for (candidate in result) {
            if (candidate.hasVAndJ()) {
                best = if (best != null) null else candidate
            }
        }
        if (best == null) {
            // Every candidate gets computeHits here so that D and C scores count in the
            // comparison; ties keep the earlier target.
            for (candidate in result) {
                candidate.computeHits()
                if (best == null || best.getScore() < candidate.getScore()) {
                    best = candidate
                }
            }
        } else {
            best.computeHits()
        }
        val top = best!!

        if (top.getScore() < parameters.getMinSumScore()) {
            listener?.onFailedAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        top.assignHits(parameters.getMinSumScore())

        // A candidate left without V or J hits after assignment is reported as LowTotalScore, not
        // as a missing-gene cause.
        if (!top.isComplete()) {
            listener?.onFailedAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }
        return top.toAlignments(tuple)
    }

    /**
     * Only the first sequence of the target is aligned. takeIf turns a result without hits into
     * null. If the gene chosen by the order finds nothing, the other gene is tried over the whole
     * sequence, and if that also fails an empty candidate is returned.
     */
    private fun alignTarget(target: ReadTarget): CandidateAlignment {
        val sequence = target.sequences[0].sequence
        ensureInitialized()
        var (vResult, jResult) = when (parameters.getVJAlignmentOrder()) {
            null -> throw IllegalArgumentException("vjAlignmentOrder not set.")
            VJAlignmentOrder.VThenJ -> variableAligner.align(sequence).takeIf { it.hasHits() } to null
            VJAlignmentOrder.JThenV -> null to joiningAligner.align(sequence).takeIf { it.hasHits() }
        }

        if (vResult == null && jResult == null) {
            when (parameters.getVJAlignmentOrder()) {
                null -> throw IllegalArgumentException("vjAlignmentOrder not set.")
                VJAlignmentOrder.VThenJ -> jResult = joiningAligner.align(sequence).takeIf { it.hasHits() }
                VJAlignmentOrder.JThenV -> vResult = variableAligner.align(sequence).takeIf { it.hasHits() }
            }
        }

        if (vResult == null && jResult == null) {
            return CandidateAlignment(target, null, null)
        }

        // The missing gene is searched only near the found one, with a chain mask built from its
        // hits. For example, a J best hit starting at 300 with overlap window 5 on a 400-long
        // sequence limits V to [0, 305).
        if (vResult == null) {
            vResult = alignVForJ(sequence, jResult!!)
        }
        if (jResult == null) {
            jResult = alignJForV(sequence, vResult!!)
        }

        // Without partial alignments, a target missing V or J becomes an empty candidate, so
        // hasNoHits is true for it.
        if (!parameters.getAllowPartialAlignments() && (vResult == null || jResult == null)) {
            return CandidateAlignment(target, null, null)
        }

        // V is realigned first, so realignJ receives the possibly improved vResult.
        if (parameters.getRetriesAlignmentOfNotCoveredPart() > 0) {
            if (vResult != null && hasNotCoveredPart(vResult.bestHit, sequence)) {
                vResult = realignV(sequence, vResult, jResult)
            }
            if (jResult != null && hasNotCoveredPart(jResult.bestHit, sequence)) {
                jResult = realignJ(sequence, vResult, jResult)
            }
        }
        return CandidateAlignment(target, vResult, jResult)
    }

    /**
     * Repeats the V alignment up to the retry count. When J is known, the search uses the same
     * window and mask as alignVForJ. A result replaces best only when its best hit scores strictly
     * higher, and the loop ends early once the new best hit has no uncovered part.
     */
    private fun realignV(
        sequence: NucleotideSequence,
        vResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
        jResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?
    ): AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
        var best = vResult
        val retries = parameters.getRetriesAlignmentOfNotCoveredPart()
        for (i in 0 until retries) {
            val result = if (jResult != null) {
                val to = minOf(jResult.bestHit.alignment.targetRange.from + parameters.getVJOverlapWindow(), sequence.size())
                val mask = chainsMaskFromHits(GeneType.Variable, jResult.hits)
                variableAligner.align(sequence, 0, to, mask)
            } else {
                variableAligner.align(sequence)
            }
            if (result.hasHits() && result.bestHit.alignment.score > best.bestHit.alignment.score) {
                best = result
                if (!hasNotCoveredPart(best.bestHit, sequence)) {
                    return best
                }
            }
        }
        return best
    }

    /**
     * Mirrors realignV for J. With V known, J is searched from max(V end - window, 0) to the
     * sequence end; for example, V ending at 250 with window 5 gives a start of 245.
     */
    private fun realignJ(
        sequence: NucleotideSequence,
        vResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?,
        jResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>
    ): AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
        var best = jResult
        val retries = parameters.getRetriesAlignmentOfNotCoveredPart()
        for (i in 0 until retries) {
            val result = if (vResult != null) {
                val from = maxOf(vResult.bestHit.alignment.targetRange.to - parameters.getVJOverlapWindow(), 0)
                val mask = chainsMaskFromHits(GeneType.Joining, vResult.hits)
                joiningAligner.align(sequence, from, sequence.size(), mask)
            } else {
                joiningAligner.align(sequence)
            }
            if (result.hasHits() && result.bestHit.alignment.score > best.bestHit.alignment.score) {
                best = result
                if (!hasNotCoveredPart(best.bestHit, sequence)) {
                    return best
                }
            }
        }
        return best
    }

    /**
     * check throws IllegalStateException without J hits. attempts is the retry count plus one, so
     * zero retries still makes one attempt. The first result that has hits is returned, and null
     * means every attempt came back empty.
     */
    private fun alignVForJ(
        sequence: NucleotideSequence,
        jResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>
    ): AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>? {
        check(jResult.hasHits())
        val to = minOf(jResult.bestHit.alignment.targetRange.from + parameters.getVJOverlapWindow(), sequence.size())
        val mask = chainsMaskFromHits(GeneType.Variable, jResult.hits)
        val attempts = parameters.getRetriesForPartialAlignments() + 1
        for (i in 0 until attempts) {
            val result = variableAligner.align(sequence, 0, to, mask)
            if (result.hasHits()) {
                return result
            }
        }
        return null
    }

    /**
     * Same as alignVForJ with J searched after the V hit. The start is clamped at 0, and the end
     * is always the sequence end.
     */
    private fun alignJForV(
        sequence: NucleotideSequence,
        vResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>
    ): AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>? {
        check(vResult.hasHits())
        val from = maxOf(vResult.bestHit.alignment.targetRange.to - parameters.getVJOverlapWindow(), 0)
        val mask = chainsMaskFromHits(GeneType.Joining, vResult.hits)
        val attempts = parameters.getRetriesForPartialAlignments() + 1
        for (i in 0 until attempts) {
            val result = joiningAligner.align(sequence, from, sequence.size(), mask)
            if (result.hasHits()) {
                return result
            }
        }
        return null
    }

    // true if the hit leaves a part of the gene's aligned region outside the target
    private fun hasNotCoveredPart(hit: GeneAlignmentHit<NucleotideSequence, VDJCGene>, sequence: NucleotideSequence): Boolean {
        // A V hit counts as uncovered in two cases. One is when both the read and the gene
        // alignment start after position 0, for example targetRange.from 10 with
        // sequence1Range.from 20. The other is when the hit stops short of the read end while
        // CDR3Begin lies beyond the aligned gene end. A J hit counts as uncovered when it stops
        // short of the read end without reaching the feature's last point. It also counts when it
        // starts past gene position 0 and after CDR3End.
        when (hit.gene.geneType) {
            GeneType.Variable -> {
                if (hit.alignment.targetRange.from > 0 && hit.alignment.sequence1Range.from > 0) {
                    return true
                }
                if (hit.alignment.targetRange.to != sequence.size() && hit.gene.partitioning
                        .getRelativePosition(
                            parameters.getVAlignerParameters().getGeneFeatureToAlign(),
                            ReferencePoint.CDR3Begin
                        ) > hit.alignment.sequence1Range.to
                ) {
                    return true
                }
            }

            GeneType.Joining -> {
                if (hit.alignment.targetRange.to != sequence.size() && hit.gene.partitioning
                        .getRelativePosition(
                            parameters.getJAlignerParameters().getGeneFeatureToAlign(),
                            parameters.getJAlignerParameters().getGeneFeatureToAlign().lastPoint
                        ) != hit.alignment.sequence1Range.to
                ) {
                    return true
                }
                if (hit.alignment.sequence1Range.from != 0 && hit.gene.partitioning
                        .getRelativePosition(
                            parameters.getJAlignerParameters().getGeneFeatureToAlign(),
                            ReferencePoint.CDR3End
                        ) < hit.alignment.sequence1Range.from
                ) {
                    return true
                }
            }

            else -> return false
        }
        return false
    }

    /**
     * Hit lists are copied with toMutableList, so filterChimeras can remove entries without
     * touching the aligner results. The aligner's hit order is kept, and index 0 is treated as the
     * best hit everywhere below.
     */
    inner class CandidateAlignment(
        target: ReadTarget,
        vResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?,
        jResult: AlignmentResult<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?
    ) {
        private val target: ReadTarget
        private val vCandidates: MutableList<GeneAlignmentHit<NucleotideSequence, VDJCGene>>
        private val jCandidates: MutableList<GeneAlignmentHit<NucleotideSequence, VDJCGene>>

        // computed
        private var vHits: Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>? = null
        /**
         * vHits and jHits stay null until assignHits runs.
         */
        private var jHits: Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>? = null
        /**
         * dHits stays null unless computeHits runs with a D aligner and both V and J present;
         * computeHits sets cHits to an empty array when C is not searched.
         */
        private var dHits: Array<VDJCHit>? = null
        private var cHits: Array<VDJCHit>? = null

        init {
            this.target = target

            this.vCandidates = vResult?.hits?.toMutableList() ?: ArrayList()

            this.jCandidates = jResult?.hits?.toMutableList() ?: ArrayList()
        }

        /**
         * Uses the chains of the first, best, hit, or Chains.EMPTY for an empty list.
         */
        private fun chainsOf(list: List<GeneAlignmentHit<NucleotideSequence, VDJCGene>>): Chains {
            return if (list.isEmpty()) {
                Chains.EMPTY
            } else list[0].gene.chains
        }

        /**
         * Does nothing when chimeras are allowed. Otherwise it keeps only V and J candidates whose
         * chains meet the chains shared by the top V and top J hits. The lists are walked
         * backwards so removeAt does not shift indices that are still to be visited.
         */
        fun filterChimeras() {
            if (parameters.isAllowChimeras) {
                return
            }

            val chains = chainsOf(vCandidates).intersection(chainsOf(jCandidates))
            if (chains.isEmpty) return
            var i = vCandidates.size - 1
            while (i >= 0) {
                if (!vCandidates[i].gene.chains.intersects(chains)) vCandidates.removeAt(i)
                --i
            }
            i = jCandidates.size - 1
            while (i >= 0) {
                if (!jCandidates[i].gene.chains.intersects(chains)) jCandidates.removeAt(i)
                --i
            }
        }

        /**
         * The slack is targetScore minus the current total, which is zero or below once the total
         * has passed the minimum. Each gene keeps hits scoring at least its top score plus the
         * slack. For example, min 120 with V 100 and J 50 gives a slack of -30, so V keeps hits of
         * at least 70 and J hits of at least 20, each capped by getMaxHits.
         */
        fun assignHits(targetScore: Float) {
            var targetScore = targetScore
            targetScore -= getScore()

            vHits = if (hasV())
                topHits(
                    targetScore + vCandidates[0].alignment.score,
                    vCandidates, parameters.getMaxHits(GeneType.Variable)
                )
            else emptyArray()

            jHits = if (hasJ())
                topHits(
                    targetScore + jCandidates[0].alignment.score,
                    jCandidates, parameters.getMaxHits(GeneType.Joining)
                )
            else emptyArray()
        }

        /**
         * C is searched only when a C aligner exists and J hits are present. The search runs from
         * the end of the best J hit to the sequence end, masked by the combined V and J hits. Each
         * C hit is wrapped with the configured C feature, which must be non-null.
         */
        fun computeHits() {
            val sequence = target.sequences[0].sequence

            val hasC = constantAligner != null
            cHits = if (if (parameters.getAllowNoCDR3PartAlignments())
                    hasC && (hasVAndJ() || hasJ())
                else
                    hasC && hasJ()
            ) {
                val hits = constantAligner!!.align(
                    sequence,
                    if (hasJ())
                        jCandidates[0].alignment.targetRange.to
                    else 0,
                    sequence.size(),
                    combinedHitsMask(
                        GeneType.Constant,
                        vCandidates,
                        jCandidates
                    )
                ).hits
                val featureToAlign = parameters.getFeatureToAlign(GeneType.Constant)
                Array(hits.size) { i ->
                    VDJCHit(
                        hits[i].gene, hits[i].alignment, featureToAlign!!
                    )
                }
            } else emptyArray()

            // D is searched between the end of the best V hit and the start of the best J hit,
            // guided by the combined V, J and C hits. When V and J overlap (from > to), no D
            // search runs, but dHits is still created from an empty alignment list.
            if (diversityAligner != null && hasVAndJ()) {
                val from = vCandidates[0].alignment.targetRange.to
                val to = jCandidates[0].alignment.targetRange.from

                val dAlignments = if (from > to) emptyList() else {
                    val vCandidateGenes = VDJCAligner.toGeneHits(vCandidates.toTypedArray())
                    diversityAligner!!.align(
                        sequence,
                        VDJCAligner.combineHits(
                            vCandidateGenes,
                            VDJCAligner.toGeneHits(jCandidates.toTypedArray()),
                            cHits
                        ),
                        from, to
                    )
                }

                dHits = DiversityGeneHit.create(
                    diversityGeneList(),
                    parameters.getFeatureToAlign(GeneType.Diversity), dAlignments
                )
            }
        }

        fun hasNoHits(): Boolean {
            return vCandidates.isEmpty() && jCandidates.isEmpty()
        }

        fun hasVAndJ(): Boolean {
            return vCandidates.isNotEmpty() && jCandidates.isNotEmpty()
        }

        fun hasV(): Boolean {
            return vCandidates.isNotEmpty()
        }

        fun hasJ(): Boolean {
            return jCandidates.isNotEmpty()
        }

        /**
         * Both arrays must exist and be non-empty, so this is false before assignHits.
         */
        fun isComplete(): Boolean {
            return vHits != null && vHits!!.isNotEmpty() &&
                    (jHits != null && jHits!!.isNotEmpty())
        }

        /**
         * Adds the top V and J scores, then the top D and C scores only when each is enabled and
         * computed. For example, V 100, J 50 and an included D of 10 give 160. Before computeHits
         * only V and J count.
         */
        fun getScore(): Float {
            var score = 0.0f
            if (vCandidates.isNotEmpty()) score += vCandidates[0].alignment.score
            if (jCandidates.isNotEmpty()) score += jCandidates[0].alignment.score
            if (parameters.doIncludeDScore() && dHits != null && dHits!!.isNotEmpty()) score += dHits!![0].score
            return if (parameters.doIncludeCScore() && cHits != null && cHits!!.isNotEmpty()) score + cHits!![0].score else score
        }

        /**
         * Requires assignHits to have run; otherwise vHits!! throws.
         */
        private fun getVHits(feature: GeneFeature): Array<VDJCHit> {
            return toHits(vHits!!, feature)
        }

        private fun getJHits(feature: GeneFeature): Array<VDJCHit> {
            return toHits(jHits!!, feature)
        }

        /**
         * V and J entries are always put in the map, possibly as empty arrays in partial mode,
         * while D and C appear only when computed. The original tuple is attached only when
         * isSaveOriginalSequence is set. The V and J features must be configured, or !! throws.
         */
        fun toAlignments(tuple: NSQTuple): VDJCAlignments {
            val map = EnumMap<GeneType, Array<VDJCHit>>(GeneType::class.java)

            map[GeneType.Variable] = this.getVHits(parameters.getFeatureToAlign(GeneType.Variable)!!)
            map[GeneType.Joining] = this.getJHits(parameters.getFeatureToAlign(GeneType.Joining)!!)
            this.dHits?.let {
                map[GeneType.Diversity] = it
            }
            this.cHits?.let {
                map[GeneType.Constant] = it
            }
            return VDJCAlignments(
                map,
                TagCount.EMPTY,
                target.sequences,
                SequenceHistory.RawSequence.of(tuple.id, target, tuple.weight),
                if (parameters.isSaveOriginalSequence)
                    arrayOf(tuple)
                else
                    null
            )
        }
    }

    companion object {
        // takes the leading hits while their score reaches the threshold, at most max of them
        fun topHits(
            score: Float,
            hits: List<GeneAlignmentHit<NucleotideSequence, VDJCGene>>, max: Int
        ): Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
            // Stops at the first hit below the threshold, so later hits are ignored even if they
            // score higher. Trace with scores [90, 80, 60], threshold 70 and max 3: 90 and 80 pass
            // and 60 stops the loop, giving two hits. With max 2 the ++i check returns after 80. A
            // max of 0 or 1 still returns the first passing hit, and a first hit below the
            // threshold gives an empty array.
            var i = 0

            for (hit in hits) {
                if (hit.alignment.score < score
                    || ++i >= max
                ) return Array(i) { hits[it] }
            }
            return Array(i) { hits[it] }
        }

        /**
         * Wraps each gene hit in a VDJCHit with the same feature, keeping the order.
         */
        fun toHits(
            hits: Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
            feature: GeneFeature
        ): Array<VDJCHit> {
            val o = Array<VDJCHit>(hits.size) { i ->
                VDJCHit(
                    hits[i].gene, hits[i].alignment, feature
                )
            }
            return o
        }

        /**
         * Used only by alignPartial's CDR3-part check.
         */
        private val cdr3Begin = ReferencePoint.CDR3Begin.move(-3)
        private val cdr3End = ReferencePoint.CDR3End.move(3)
    }
}
