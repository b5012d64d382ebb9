/*
 * Aligns a pair of reads to V, D, J and C genes and returns one VDJCAlignments record or null. For
 * each target built from the tuple, align() finds V hits on both reads, groups them by gene,
 * extends edge hits onto the other read, searches J after the top V the same way, and stores the
 * result in a TargetAlignment. alignFullTargets or alignPartialTargets then picks the best target,
 * adds C and D hits, trims candidates and builds the record. When overlapFinder is set, the reads
 * are merged by overlap and the merged read is aligned again. initialize() must run before
 * align().
 */
package com.fentatro.search

import com.fentatro.core.PairedEndReadsLayout
import com.fentatro.core.alignment.AffineGapAlignmentScoring
import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.alignment.kaligner1.AbstractKAlignerParameters
import com.fentatro.core.alignment.kaligner1.KAlignerParameters
import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.merger.MergerParameters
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
import com.fentatro.valrevo.vdjaligners.VDJCLibraryStructure
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.VDJCGene
import io.lorvivel.core.VDJCGeneId
import java.util.Arrays
import java.util.EnumMap
import kotlin.math.max

/**
 * Paired end VDJC aligner
 */
class PairedEndVDJCAligner(parameters: VDJCAlignerParameters) : VDJCAlignerBase(parameters) {
    /**
     * Aligner for reads merged by overlap
     */
    var overlapFinder: VDJCAlignerWithCandidates? = null

    /**
     * Search for paired reads overlap
     */
    private val overlapMerger: ReadMerger2

    /**
     * Built in initialize() from the V aligner with a non-floating right bound. It aligns read 1
     * in the R1V structure and when smart forcing asks for read 1 to be realigned. Being lateinit,
     * it throws if read before initialize().
     */
    private lateinit var secondReadAligner: GeneAligner<NucleotideSequence, VDJCGene, out GeneAlignmentHit<NucleotideSequence, VDJCGene>>
    /**
     * Left-bound counterpart of secondReadAligner, built in initialize(). It aligns read 0 in the
     * R1V structure and when smart forcing asks for read 0 to be realigned.
     */
    private lateinit var firstReadAligner: GeneAligner<NucleotideSequence, VDJCGene, out GeneAlignmentHit<NucleotideSequence, VDJCGene>>

    /**
     * Each thread gets its own linear-gap buffer cache, created on its first get(), so concurrent
     * align() calls never reuse one cache.
     */
    private val linearScoringBuffers: ThreadLocal<PairwiseAligner.LinearCache> =
        object : ThreadLocal<PairwiseAligner.LinearCache>() {
            override fun initialValue(): PairwiseAligner.LinearCache = PairwiseAligner.LinearCache()
        }
    /**
     * Per-thread buffer cache for affine-gap edge realignment, created on first use in each
     * thread.
     */
    private val affineScoringBuffers: ThreadLocal<PairwiseAligner.AffineCache> =
        object : ThreadLocal<PairwiseAligner.AffineCache>() {
            override fun initialValue(): PairwiseAligner.AffineCache = PairwiseAligner.AffineCache()
        }

    init {
        // The merger always treats the pair as collinear direct, whatever layout the parameters
        // give. The minimal identity is also passed to ReadMerger2 on its own, as a float.
        val mergerParameters: MergerParameters = parameters.mergerParameters
            .overrideReadsLayout(PairedEndReadsLayout.CollinearDirect)
        overlapMerger = ReadMerger2(mergerParameters, parameters, parameters.mergerParameters.minimalIdentity.toFloat())
    }

    /**
     * Runs the base initialization before variableAligner is read, then derives both bound-fixed
     * aligners from it.
     */
    override fun initialize() {
        super.initialize()
        val vAligner = variableAligner
        // A FloatingBoundaryAligner provides fixedRight() directly. Any other V aligner is asked
        // for floatRight(false) instead.
        secondReadAligner = if (vAligner is FloatingBoundaryAligner)
            vAligner.fixedRight()
        else
            vAligner.floatRight(false)
        val vAligner1 = variableAligner
        firstReadAligner = if (vAligner1 is FloatingBoundaryAligner)
            vAligner1.fixedLeft()
        else
            vAligner1.floatLeft(false)
    }

    /**
     * Returns null when no target passes the full or partial checks, or when the merged read fails
     * to align. In those cases failAlignment has already recorded a cause. Otherwise the record is
     * passed to listenerOnAlignment before it is returned.
     */
    override fun align(tuple: NSQTuple): VDJCAlignments? {
        // One target per arrangement the reads layout offers. Each target gets its own independent
        // V and J search, and only the best target is kept later.
        val targets = parameters.readsLayout.createTargets(tuple)
        val targetAlignments = Array(targets.size) { ti ->
            val tar = targets[ti]

            // Hits on read 0 (L) and read 1 (R). They are var because smart forcing may replace
            // them with bound-fixed realignments.
            var variableHitsL: MutableList<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>
            var variableHitsR: MutableList<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>

            // In the R1V structure both reads always use the bound-fixed aligners, and the smart
            // forcing step below is skipped.
            if (parameters.libraryStructure == VDJCLibraryStructure.R1V) {
                variableHitsL = firstReadAligner.align(tar.target[0].sequence).hits
                variableHitsR = secondReadAligner.align(tar.target[1].sequence).hits
            } else {
                variableHitsL = variableAligner.align(tar.target[0].sequence).hits
                variableHitsR = variableAligner.align(tar.target[1].sequence).hits
            }

            val vParameters = parameters.vAlignerParameters

            // Smart forcing groups the floating hits by gene and checks the top candidates. If a
            // gene's read-0 alignment stops before the read end while its read-1 alignment starts
            // at 0, read 0 is realigned with a fixed left bound. If the read-0 alignment reaches
            // the read end while the read-1 alignment starts after 0, read 1 is realigned with a
            // fixed right bound. Different candidates can set both flags.
            if (parameters.isSmartForceEdgeAlignments && parameters.libraryStructure != VDJCLibraryStructure.R1V) {
                var forceLeft = false
                var forceRight = false

                // Grouping variable alignments by V gene
                val cs = groupByGene(variableHitsL, variableHitsR)
                val topVs = selectTopHits(cs, vParameters)

                // Detect whether the first or the second read has to be realigned with a non-floating bound
                for (c in topVs) {
                    // vHit and jHit are the same V gene's hits on read 0 and read 1. A candidate
                    // hit on only one read cannot show the pattern.
                    if (c.vHit == null || c.jHit == null) continue

                    val vA = c.vHit!!.alignment
                    val jA = c.jHit!!.alignment

                    if (vA == null || jA == null) continue

                    if (vA.sequence2Range.to != tar.target[0].size() && jA.sequence2Range.from == 0)
                        forceLeft = true
                    else if (vA.sequence2Range.to == tar.target[0].size() && jA.sequence2Range.from != 0)
                        forceRight = true
                }

                if (forceLeft)
                    variableHitsL = firstReadAligner.align(tar.target[0].sequence).hits
                if (forceRight)
                    variableHitsR = secondReadAligner.align(tar.target[1].sequence).hits

                listener?.onRealignmentWithForcedNonFloatingBound(forceRight, forceLeft)
            }

            // May clear one of the two lists in place when the reads point at different V genes.
            // The returned flag later triggers realign(GeneType.Variable) on the built record.
            val realignV = resolveChimera(variableHitsL, variableHitsR, GeneType.Variable)

            // Grouped after resolveChimera, so a cleared list adds no candidates.
            val vJCandidates = groupByGene(variableHitsL, variableHitsR)

            for (c in vJCandidates)
                if (c.jHit == null) {
                    // Every grouped candidate has at least one hit, so a missing read-1 hit means
                    // the read-0 hit is present.
                    val vh = c.vHit!!

                    // If alignment was positioned on a read boundary
                    if (vh.alignment.sequence2Range.to >= tar.target[0].size() - parameters.alignmentBoundaryTolerance) {
                        // Example: with read 0 of 150 nt and a tolerance of 5, a V alignment
                        // ending at 145 or later qualifies. The gene is then aligned onto all of
                        // read 1, anchored at its left end and starting at FR3Begin, measured
                        // within the aligned feature.
                        val scoring = vParameters.parameters.scoring

                        val target = tar.target[1].sequence
                        val query = vh.alignment.sequence1
                        val offset = vh.gene.referencePoints.getRelativePosition(
                            parameters.getFeatureToAlign(GeneType.Variable),
                            ReferencePoint.FR3Begin
                        )

                        // -1 means FR3Begin cannot be placed in the feature, and the candidate is
                        // then left with its read-0 hit only.
                        if (offset != -1) {
                            var al: Alignment<NucleotideSequence>

                            // Only linear and affine scoring are handled; any other scoring type
                            // throws IllegalArgumentException. The query span runs from offset to
                            // the gene end, and the target is the whole of read 1.
                            al = if (scoring is LinearGapAlignmentScoring)
                                PairwiseAligner.alignFromLeftLinear(scoring, query, target, offset, query.size() - offset, target.size(), NucleotideSequence.ALPHABET, linearScoringBuffers.get())
                            else if (scoring is AffineGapAlignmentScoring)
                                PairwiseAligner.alignFromLeftAffine(scoring, query, target, offset, query.size() - offset, target.size(), NucleotideSequence.ALPHABET, affineScoringBuffers.get())
                            else
                                throw IllegalArgumentException()

                            // A positive edgeRealignmentMinScoreOverride replaces the aligner's
                            // absolute minimum score. A value of zero or less falls back to that
                            // minimum.
                            val minScore = if (vParameters.edgeRealignmentMinScoreOverride > 0)
                                vParameters.edgeRealignmentMinScoreOverride
                            else
                                getAbsoluteMinScore2(vParameters.parameters)

                            // The new read-1 hit is stored only at or above the threshold.
                            // totalScore is then recomputed, because selectTopHits ranks
                            // candidates by it.
                            if (al.score >= minScore) {
                                c.setHit(1, GeneAlignmentResult(al, vh.gene))
                                c.updateTotalScore()
                            }
                        }
                    }
                }

            // Sorts vJCandidates in place, highest totalScore first, and keeps a leading part of
            // it.
            val topVs = selectTopHits(vJCandidates, vParameters)

            // J is searched separately on each read, bounded by the top V's hit on that read.
            val jGeneHitsL = findJoinCandidates(tar, topVs, 0)
            val jGeneHitsR = findJoinCandidates(tar, topVs, 1)

            // Same chimera check as for V. For J, the list whose first hit starts later in the
            // gene is cleared.
            val realignJ = resolveChimera(jGeneHitsL, jGeneHitsR, GeneType.Joining)

            val vjCandidates = groupByGene(jGeneHitsL, jGeneHitsR)

            for (c in vjCandidates) {
                // If the gene has no hit on the left read
                if (c.vHit == null) {
                    // A candidate without a read-0 hit always has a read-1 hit.
                    val jh = c.jHit!!

                    // If alignment was positioned on a read boundary
                    if (jh.alignment.sequence2Range.from <= parameters.alignmentBoundaryTolerance) {
                        // Align J gene on the left read
                        val jParameters = parameters.jAlignerParameters

                        val scoring = jParameters.parameters.scoring

                        // The J gene is aligned onto read 0, anchored at its right end, starting
                        // at offset. Example: a top V ending on read 0 at 120 with vjOverlapWindow
                        // 10 gives offset 110, so J is searched from 110 to the read end. Without
                        // a top-V read-0 hit, the whole read is searched.
                        val target = tar.target[0].sequence
                        val query = jh.alignment.sequence1
                        var offset = 0

                        // topVs[0].vHit is the top V gene's hit on read 0.
                        if (topVs.size > 0 && topVs[0].vHit != null) {
                            offset = topVs[0].vHit!!.alignment.sequence2Range.to
                            offset -= parameters.vjOverlapWindow
                            if (offset < 0) offset = 0
                        }

                        var al: Alignment<NucleotideSequence>
                        al = if (scoring is LinearGapAlignmentScoring)
                            PairwiseAligner.alignFromRightLinear(scoring, query, target, query.size(), offset, target.size() - offset, NucleotideSequence.ALPHABET, linearScoringBuffers.get())
                        else if (scoring is AffineGapAlignmentScoring)
                            PairwiseAligner.alignFromRightAffine(scoring, query, target, query.size(), offset, target.size() - offset, NucleotideSequence.ALPHABET, affineScoringBuffers.get())
                        else
                            throw IllegalArgumentException()

                        // No override applies here. The J aligner's absolute minimum score is the
                        // only threshold.
                        if (al.score >= getAbsoluteMinScore2(parameters.jAlignerParameters.parameters)) {
                            c.setHit(0, GeneAlignmentResult(al, jh.gene))
                            c.updateTotalScore()
                        }
                    }
                }
            }

            val jParameters = parameters.jAlignerParameters
            val topJs = selectTopHits(vjCandidates, jParameters)

            var topVs0 = topVs
            var topJs0 = topJs

            // With chimeras disallowed, both lists keep only genes that share a chain with the
            // intersection of the V and J chains. If that intersection is empty, both lists stay
            // as they are. The count loops only avoid building a new array when every candidate
            // already passes.
            if (!parameters.isAllowChimeras) {
                val cV = VDJCAligner.chainsOf(topVs0)
                val cJ = VDJCAligner.chainsOf(topJs0)

                val intersection = cV.intersection(cJ)

                if (!intersection.isEmpty()) {
                    var count = 0
                    for (vjCandidate in topVs0) {
                        if (vjCandidate.getGene().getChains().intersects(intersection)) ++count
                    }

                    if (topVs0.size != count) {
                        topVs0 = topVs0.filter { it.getGene().getChains().intersects(intersection) }.toTypedArray()
                    }

                    count = 0
                    for (vjCandidate in topJs0) {
                        if (vjCandidate.getGene().getChains().intersects(intersection)) ++count
                    }

                    if (topJs0.size != count) {
                        topJs0 = topJs0.filter { it.getGene().getChains().intersects(intersection) }.toTypedArray()
                    }
                }
            }

            // realignV and realignJ travel with the target, so realign() runs only for the target
            // finally chosen.
            TargetAlignment(tar, topVs0, topJs0, realignV, realignJ)
        }

        // Partial mode accepts targets with V or J alone. Full mode requires both.
        val alignments = if (parameters.allowPartialAlignments)
            alignPartialTargets(tuple, targetAlignments)
        else
            alignFullTargets(tuple, targetAlignments)

        // Checking if alignment overlap is required
        if (alignments == null)
            return null

        // Without an overlap finder no merging is tried, and the record from the chosen target is
        // returned as it is.
        val finder = overlapFinder
        if (finder == null) {
            listenerOnAlignment(alignments)
            return alignments
        }

        // Merge 2 reads
        val merge = overlapMerger.merge(
            AlignmentSideView<NucleotideSequence>(alignments, 0),
            AlignmentSideView<NucleotideSequence>(alignments, 1),
            false
        )

        // On a gene conflict no merged read is built. The record continues with one read's
        // alignment of the conflicting top hit removed.
        if (merge.hasGeneConflict()) { // Top hit sequences of the two reads conflict

            // Find top hit
            val geneId = merge.conflictGeneType
            val topHit = alignments.getBestHit(geneId)!!

            // Picks the read whose top-hit alignment scores lower, or read 0 on a tie. For
            // example, scores of 80 on read 0 and 50 on read 1 pick read 1. The top hit must have
            // an alignment on both reads here.
            val topAlIndex = if (topHit.alignments[0]!!.score > topHit.alignments[1]!!.score) 1 else 0

            // Reporting the conflict
            listener?.onTopHitSequenceConflict(alignments, geneId)

            // Builds a new record without that gene's alignment on the chosen read.
            val cleanAlignments = alignments.withoutTargetAlignments(geneId, topAlIndex)

            // Reporting realigned alignment
            listenerOnAlignment(cleanAlignments)

            return cleanAlignments
        } else if (merge.isMerged()) { // Reads were merged
            assert(merge.merged)

            // Assembling merged sequence
            val mergedRead = merge.mergedRead().toSequence()

            // Aligning merged sequence
            val newVDJCAlignments = finder.align(tuple.withElements(mergedRead))

            // If the merged read cannot be aligned, the pair fails with FailedAfterAOverlap. It
            // does not fall back to the unmerged record.
            if (newVDJCAlignments == null) {
                failAlignment(VDJCAlignmentFailCause.FailedAfterAOverlap, tuple.weight)
                return null
            }

            // The history records both reads' histories, the overlap offset and the mismatch
            // count, so the merged record can be traced back to its two reads.
            val offset = merge.offset
            merge.checkMerged()
            val overlapSH = SequenceHistory.Merge(
                SequenceHistory.OverlapType.AlignmentOverlap,
                alignments.history[0], alignments.history[1],
                offset, merge.mismatches
            )

            // Original reads are attached only when isSaveOriginalSequence is set; otherwise null
            // is passed.
            val originalReads = if (parameters.isSaveOriginalSequence)
                arrayOf(tuple)
            else
                null

            // Attaching sequence history information to result alignments
            val newAlignmnets1 = newVDJCAlignments.withHistory(arrayOf<SequenceHistory>(overlapSH), originalReads)

            // Reporting realigned alignment
            listener?.onSuccessfulAlignmentOverlap(newAlignmnets1)

            listenerOnAlignment(newAlignmnets1)

            return newAlignmnets1
        }

        // If reads were not merged
        listenerOnAlignment(alignments)

        // Reached when the reads neither conflict nor merge. The unmerged record from the chosen
        // target is returned.
        return alignments
    }

    /**
     * Resolves chimeric hits of the left and the right read. If both reads have good hits and no gene is hit on
     * both of them, the hits of one of the reads are removed and true is returned.
     */
    private fun resolveChimera(
        leftHits: MutableList<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
        rightHits: MutableList<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
        geneType: GeneType
    ): Boolean {
        // With either list empty there is nothing to compare and nothing is cleared.
        if (leftHits.isEmpty() || rightHits.isEmpty())
            return false

        // Each side needs at least one hit scoring strictly above minChimeraDetectionScore;
        // otherwise nothing is cleared.
        for (l in listOf(leftHits, rightHits)) {
            var haveGoodHit = false
            for (a in l) {
                if (a.alignment.score > parameters.minChimeraDetectionScore) {
                    haveGoodHit = true
                    break
                }
            }

            if (!haveGoodHit)
                return false
        }

        // Genes are compared with ==. Any gene hit on both reads means the pair agrees, and
        // nothing is cleared.
        var noCommonGene = true
        outer@ for (li in leftHits) {
            for (ri in rightHits)
                if (li.gene == ri.gene) {
                    noCommonGene = false
                    break@outer
                }
        }

        if (!noCommonGene) // same gene hit on both reads
            return false

        // For V, the read whose first hit reaches further into the gene keeps its hits. Example:
        // first hits ending at gene positions 290 on the left and 310 on the right clear the left
        // list. A tie also clears the left list.
        if (geneType == GeneType.Variable) {
            if (leftHits[0].alignment.sequence1Range.to <= rightHits[0].alignment.sequence1Range.to)
                leftHits.clear()
            else
                rightHits.clear()
        } else {
            // For J, the read whose first hit starts earlier in the gene keeps its hits, and a tie
            // clears the right list.
            if (leftHits[0].alignment.sequence1Range.from <= rightHits[0].alignment.sequence1Range.from)
                rightHits.clear()
            else
                leftHits.clear()
        }

        // The cleared list belongs to the caller, so the grouping that follows sees only one
        // read's hits.
        return true
    }

    /**
     * Finds all alignments of J gene of given read.
     */
    private fun findJoinCandidates(
        target: ReadTarget,
        topVs: Array<GeneCandidate>,
        i: Int
    ): MutableList<out GeneAlignmentHit<NucleotideSequence, VDJCGene>> {
        // Only the top V candidate's hit on read i is used. No top V, or a top V absent from this
        // read, leaves vHit null.
        val vHit = if (topVs.isEmpty()) null else topVs[0].getHit(i)

        val sequence = target.target[i].sequence
        // Restricts the J search to chains derived from the top V genes.
        val mask = chainsMaskFromGenes(GeneType.Joining, topVs)

        // Align J on given read
        if (vHit == null)
            // Without a V hit on this read, J is searched over the whole read.
            return joiningAligner.alignRange(sequence, 0, sequence.size(), mask).hits
        else if (vHit.alignment.sequence1Range.to > vHit.gene
                .referencePoints.getRelativePosition(
                parameters.getFeatureToAlign(GeneType.Variable),
                ReferencePoint.FR3Begin
            )
            && vHit.alignment.sequence2Range.to != sequence.size()
        ) {
            // Reached when the V alignment passes FR3Begin in gene coordinates and ends before the
            // read end. J is then searched from vjOverlapWindow before the V end, clamped at 0.
            // Example: V ending at 130 with window 10 starts the search at 120; V ending at 5
            // starts it at 0. Otherwise an empty list is returned.
            var startOffset = vHit.alignment.sequence2Range.to - parameters.vjOverlapWindow
            if (startOffset < 0) startOffset = 0
            return joiningAligner.alignRange(sequence, startOffset, sequence.size(), mask).hits
        } else
            return ArrayList<GeneAlignmentHit<NucleotideSequence, VDJCGene>>()
    }

    /**
     * Picks the target with the highest V plus J score, keeping the earliest on ties. A record is
     * built only if the target has V and J hits, meets minSumScore and its top V and J share a
     * read.
     */
    private fun alignFullTargets(tuple: NSQTuple, targetAlignments: Array<TargetAlignment>): VDJCAlignments? {
        // Searching for best raw hits using empirical
        // score functional totalScore()
        var tar = targetAlignments[0]

        // alignCAndDGenes() has not run yet here, so the best target is chosen on V and J scores
        // alone, without C or D.
        for (ti in 1..<targetAlignments.size)
            if (tar.totalScore() < targetAlignments[ti].totalScore())
                tar = targetAlignments[ti]

        // Fail causes are chosen in order: no hits at all, then no V, otherwise no J.
        if (!tar.hasVAndJHits())
            if (!tar.hasVOrJHits()) {
                // If no hits were found for both V and J
                failAlignment(VDJCAlignmentFailCause.NoHits, tuple.weight)
                return null
            } else if (!tar.hasVHits()) {
                // If no hits were found for V
                failAlignment(VDJCAlignmentFailCause.NoVHits, tuple.weight)
                return null
            } else {
                // If no hits were found for J
                failAlignment(VDJCAlignmentFailCause.NoJHits, tuple.weight)
                return null
            }

        // Appending with C hits
        tar.alignCAndDGenes()

        // The score now includes C and D hits whenever the parameters count them.
        if (tar.totalScore() < parameters.minSumScore) {
            failAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        // Trimming is measured against the score including C and D, with each list's top candidate
        // as the reference.
        tar.limitCandidates(parameters.minSumScore.toFloat())

        // topVAndJShareRead() is evaluated only when hasVAndJHits() is true, because of
        // short-circuiting.
        if (!tar.hasVAndJHits() || !tar.topVAndJShareRead()) {
            // The branches are evaluated in order. An empty V list gives NoVHits, then an empty J
            // list gives NoJHits. With both lists present, the share check is safe to call and
            // yields VAndJOnDifferentTargets.
            if (!tar.hasVHits())
                failAlignment(VDJCAlignmentFailCause.NoVHits, tuple.weight)
            else if (tar.jCandidates.isEmpty())
                failAlignment(VDJCAlignmentFailCause.NoJHits, tuple.weight)
            else if (!tar.topVAndJShareRead())
                failAlignment(VDJCAlignmentFailCause.VAndJOnDifferentTargets, tuple.weight)
            else
                failAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        // realign() runs on the built record, and only for genes that resolveChimera split between
        // the reads.
        val alignments = tar.toAlignments(tuple, this)

        if (tar.realignV)
            realign(GeneType.Variable, alignments)

        if (tar.realignJ)
            realign(GeneType.Joining, alignments)

        return alignments
    }

    /**
     * Accepts a target with only V or only J hits. After the score checks it can still fail with
     * NoCDR3Parts when parameters require the record to touch CDR3.
     */
    private fun alignPartialTargets(tuple: NSQTuple, targetAlignments: Array<TargetAlignment>): VDJCAlignments? {
        // Searching for best raw hits using empirical
        // score functional totalScore()
        var tar = targetAlignments[0]

        // Appending with C hits
        tar.alignCAndDGenes()

        // alignCAndDGenes() runs on every target before comparison, so C and D scores can take part
        // in choosing the best target.
        for (ti in 1..<targetAlignments.size) {
            targetAlignments[ti].alignCAndDGenes()

            if (tar.totalScore() < targetAlignments[ti].totalScore())
                tar = targetAlignments[ti]
        }

        if (!tar.hasVOrJHits()) {
            // If no hits were found for both V and J
            failAlignment(VDJCAlignmentFailCause.NoHits, tuple.weight)
            return null
        }

        if (tar.totalScore() < parameters.minSumScore) {
            failAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        // The target is checked again after trimming, failing with LowTotalScore if no V or J hit
        // is left.
        tar.limitCandidates(parameters.minSumScore.toFloat())

        if (!tar.hasVOrJHits()) {
            failAlignment(VDJCAlignmentFailCause.LowTotalScore, tuple.weight)
            return null
        }

        val alignments = tar.toAlignments(tuple, this)

        // if settings require that partial alignments must
        // cover at least some portion of CDR3 region
        if (!parameters.allowNoCDR3PartAlignments) {
            // The check passes if, on either read, the best V alignment reaches at least
            // cdr3BeginPoint in gene coordinates. It also passes if the best J alignment starts no
            // later than cdr3EndPoint.
            var goodAlignmentQuality = false
            val vHit = alignments.getBestHit(GeneType.Variable)
            val jHit = alignments.getBestHit(GeneType.Joining)
            for (i in 0..1) {
                val vAl = if (vHit == null) null else vHit.alignments[i]
                val jAl = if (jHit == null) null else jHit.alignments[i]
                if ((vAl != null
                            && vAl.sequence1Range.to >= vHit!!.gene
                        .referencePoints.getRelativePosition(
                        parameters.getFeatureToAlign(GeneType.Variable),
                        cdr3BeginPoint
                    ))
                    || (jAl != null
                            && jAl.sequence1Range.from <= jHit!!.gene
                        .referencePoints.getRelativePosition(
                        parameters.getFeatureToAlign(GeneType.Joining),
                        cdr3EndPoint
                    ))
                ) {
                    goodAlignmentQuality = true
                    break
                }
            }
            if (!goodAlignmentQuality) {
                failAlignment(VDJCAlignmentFailCause.NoCDR3Parts, tuple.weight)
                return null
            }
        }

        if (tar.realignV)
            realign(GeneType.Variable, alignments)

        if (tar.realignJ)
            realign(GeneType.Joining, alignments)

        return alignments
    }

    /**
     * Stores raw V and J hits for a particular read target
     */
    inner class TargetAlignment(
        private val target: ReadTarget,
        private var vCandidates: Array<GeneCandidate>,
        var jCandidates: Array<GeneCandidate>,
        val realignV: Boolean,
        val realignJ: Boolean
    ) {
        /**
         * D hits, null until alignCAndDGenes() runs with a D aligner present. Once set,
         * totalScore() can count them.
         */
        private var dHits: Array<VDJCHit>? = null

        /**
         * C hits. They stay null when alignCAndDGenes() skips C, and become an empty array when
         * there is no constant aligner.
         */
        private var cHits: Array<VDJCHit>? = null

        fun hasVHits(): Boolean {
            return vCandidates.size > 0
        }

        fun hasVOrJHits(): Boolean = vCandidates.isNotEmpty() || jCandidates.isNotEmpty()

        fun hasVAndJHits(): Boolean {
            return vCandidates.size > 0 && jCandidates.size > 0
        }

        /**
         * Indexes [0] of both arrays, so it may only be called when hasVAndJHits() is true. Checks
         * whether the top V and top J share at least one read.
         */
        fun topVAndJShareRead(): Boolean {
            for (i in 0..1) {
                if (vCandidates[0].getHit(i) != null
                    && jCandidates[0].getHit(i) != null
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * C and D scores are included only after alignCAndDGenes() has filled cHits or dHits.
         * Before that, only the top V and J candidate scores count.
         */
        fun totalScore(): Float {
            // Example: a top V of 150, a top J of 60 and a C hit of 40 with doIncludeCScore give
            // 250. D adds its first hit only with doIncludeDScore. The first element of each array
            // is taken as best, which holds after selectTopHits sorts the candidates and limitHits
            // keeps a prefix.
            var totalScore = if (vCandidates.size > 0) vCandidates[0].totalScore else 0.0f
            if (jCandidates.size > 0)
                totalScore += jCandidates[0].totalScore

            if (parameters.doIncludeCScore() && cHits != null && cHits!!.size > 0)
                totalScore += cHits!![0].score

            if (parameters.doIncludeDScore() && dHits != null && dHits!!.size > 0)
                totalScore += dHits!![0].score

            return totalScore
        }

        /**
         * V and J candidates become VDJCHit arrays holding read-0 and read-1 alignments. D and C
         * are added only if they were computed. No tags are attached, and the history is a raw
         * sequence built from the tuple id, this target and the tuple weight.
         */
        fun toAlignments(tuple: NSQTuple, gr: PairedEndVDJCAligner): VDJCAlignments {
            val rGenes = EnumMap<GeneType, Array<VDJCHit>>(
                GeneType::class.java
            )
            rGenes[GeneType.Variable] = toVdjcHits(vCandidates, GeneType.Variable, gr)
            rGenes[GeneType.Joining] = toVdjcHits(jCandidates, GeneType.Joining, gr)

            if (dHits != null)
                rGenes[GeneType.Diversity] = dHits

            if (cHits != null)
                rGenes[GeneType.Constant] = cHits

            val tagCount = TagCount.EMPTY
            val rTagTuple = target.target

            val history = SequenceHistory.RawSequence.of(tuple.id, target, tuple.weight)

            val originalReads = if (gr.parameters.isSaveOriginalSequence)
                arrayOf(tuple)
            else
                null

            return VDJCAlignments(rGenes, tagCount, rTagTuple, history, originalReads)
        }

        /**
         * C is searched only when both top V and top J exist, or in partial mode. With a top J,
         * read 0 is skipped if J has no read-0 hit. Each remaining read is searched from J's end
         * to the read end, or from 0 where J has no hit. The search is limited by
         * combinedGenesMask over all V and J candidates.
         */
        fun alignCAndDGenes() {
            // C gene
            val topV = if (vCandidates.isEmpty()) null else vCandidates[0]
            val topJ = if (jCandidates.isEmpty()) null else jCandidates[0]

            if (topV != null && topJ != null || parameters.allowPartialAlignments)
            // Align C
            {
                val aligner = constantAligner
                if (aligner != null) {
                    val cHitsPerTarget: Array<Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>> =
                        Array<Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>>(
                            2
                        ) { emptyGeneHitsArray }
                    var alignedConstantGene = false

                    // With neither top present, which only partial mode allows, C is not searched
                    // and cHits ends up empty.
                    if (topV == null && topJ == null)
                        alignedConstantGene = true

                    // if J gene was hit we can match C locus right from J hit
                    if (!alignedConstantGene && topJ != null) {
                        for (i in 0..1) {
                            val jal = if (topJ.getHit(i) == null) null else topJ.getHit(i)!!.alignment
                            if (i == 0 && jal == null)
                                continue

                            val jEnd = jal?.sequence2Range?.to ?: 0
                            val jCGeneHits = aligner.alignRange(
                                target.target[i].sequence, jEnd, target.target[i].size(),

                                combinedGenesMask(GeneType.Constant, vCandidates, jCandidates)
                            ).hits
                            cHitsPerTarget[i] = jCGeneHits.toTypedArray()
                        }
                        alignedConstantGene = true
                    }

                    // Only V is present here, so topV is non-null. C is searched over the whole of
                    // read 1 when V hit read 0 but not read 1; other V-only layouts leave cHits
                    // empty.
                    if (!alignedConstantGene)
                        // check cases in which V gene was hit and J gene was not
                        if (topV!!.getHit(0) != null && topV.getHit(1) == null) {
                            val cGeneHits = aligner.alignRange(
                                target.target[1].sequence, 0, target.target[1].size(),

                                chainsMaskFromGenes(GeneType.Constant, vCandidates)
                            ).hits
                            cHitsPerTarget[1] = cGeneHits.toTypedArray()
                        }

                    val geneFeature = parameters.getFeatureToAlign(GeneType.Constant)!!

                    // buildHits merges the two per-read lists into one VDJCHit per gene.
                    cHits = buildHits(geneFeature, cHitsPerTarget)
                } else
                    cHits = arrayOf()


                val dAligner = diversityAligner
                if (dAligner != null) {
                    // D gene
                    val dHitsPerTarget: Array<Array<DiversityGeneHit>> =
                        Array<Array<DiversityGeneHit>>(
                            2
                        ) { emptyDiversityHitsArray }
                    // D is searched only on reads where both top V and top J hit and V ends
                    // strictly before J starts, in the gap between them. Other reads keep an empty
                    // array. combineHits receives the C hits just computed, so C must be aligned
                    // first.
                    if (topV != null && topJ != null)
                        for (i in 0..1) {
                            val vZ = topV.getHit(i)?.alignment
                            val jZ = topJ.getHit(i)?.alignment
                            if (vZ == null || jZ == null || vZ.sequence2Range.to >= jZ.sequence2Range.from)
                                continue

                            val vEnd = vZ.sequence2Range.to

                            val dbgAr = dAligner.align(
                                target.target[i].sequence,

                                VDJCAligner.combineHits(vCandidates, jCandidates, cHits),
                                vEnd, jZ.sequence2Range.from
                            )
                            dHitsPerTarget[i] = dbgAr.toTypedArray()
                        }

                    dHits = DiversityGeneHit.buildHits(
                        diversityGenes(),
                        parameters.getFeatureToAlign(GeneType.Diversity),
                        dHitsPerTarget
                    )
                }
            }
        }

        fun limitCandidates(minScore: Float) {
            // This is called only after totalScore() >= minScore was checked, so relativeMinScore is
            // zero or negative. It is the slack by which a candidate may fall below the top one. For
            // example, minScore 120 and totalScore() 200 give -80, so a J top of 150 keeps J
            // candidates scoring at least 70.
            val relativeMinScore = minScore - this.totalScore()

            if (vCandidates.isNotEmpty())
                run {
                    // V uses the larger of two floors: the relative min score times the top V
                    // score, or the slack added to the top V score. Example: relative 0.8, top V
                    // 150 and slack -80 give max(120, 70) = 120.
                    val scoreV = max(
                        parameters.getRelativeMinScore(GeneType.Variable) * vCandidates[0].totalScore,
                        relativeMinScore + vCandidates[0].totalScore
                    )
                    vCandidates = limitHits(
                        vCandidates,
                        scoreV.toInt(),
                        parameters.getMaxHits(GeneType.Variable).toInt()
                    )
                    assert(vCandidates.isNotEmpty())
                }
            if (jCandidates.isNotEmpty())
                run {
                    // J uses only the slack floor. Both lists are also capped at getMaxHits for
                    // their gene type.
                    val scoreJ = relativeMinScore + jCandidates[0].totalScore
                    jCandidates = limitHits(
                        jCandidates,
                        scoreJ.toInt(),
                        parameters.getMaxHits(GeneType.Joining).toInt()
                    )
                    assert(jCandidates.isNotEmpty())
                }
        }
    }

    /**
     * Hits of a single gene on the first (vHit) and the second (jHit) read.
     */
    class GeneCandidate : GeneHit {
        /**
         * Hit on read 0. Despite its name, it holds a J gene hit when the candidate groups J hits;
         * jHit likewise means read 1.
         */
        var vHit: GeneAlignmentHit<NucleotideSequence, VDJCGene>? = null
        var jHit: GeneAlignmentHit<NucleotideSequence, VDJCGene>? = null

        /**
         * Stays -1 until updateTotalScore() runs. groupByGene calls it for every candidate, and
         * edge realignment calls it again after adding a hit.
         */
        var totalScore: Float = -1.0f
        var chimeraScore: Float = -1.0f

        /**
         * Sums the scores of the read hits that exist, with a missing hit counting as 0.
         */
        fun updateTotalScore() {
            val vScore = if (vHit == null) 0f else vHit!!.alignment.score
            val jScore = if (jHit == null) 0f else jHit!!.alignment.score
            totalScore = vScore + jScore
        }

        /**
         * The assertion requires both hits to carry the same gene id.
         */
        fun setHit(i: Int, hit: GeneAlignmentHit<NucleotideSequence, VDJCGene>) {
            assert(i == 0 || i == 1)
            if (i == 0)
                vHit = hit
            else
                jHit = hit
            assert(vHit == null || jHit == null || vHit!!.gene.id == jHit!!.gene.id)
        }

        fun getHit(i: Int): GeneAlignmentHit<NucleotideSequence, VDJCGene>? {
            assert(i == 0 || i == 1)
            if (i == 0)
                return vHit
            else
                return jHit
        }

        /**
         * Read 0's gene is returned when both hits are set. The assertion expects both to be the
         * same gene instance.
         */
        override fun getGene(): VDJCGene {
            assert(vHit == null || jHit == null || vHit!!.gene === jHit!!.gene)
            if (vHit == null)
                return jHit!!.gene
            else
                return vHit!!.gene
        }
    }

    companion object {
        /**
         * Used by the CDR3 coverage check in alignPartialTargets.
         */
        private val cdr3EndPoint: ReferencePoint? = ReferencePoint.CDR3End.move(-3)
        private val cdr3BeginPoint: ReferencePoint? = ReferencePoint.CDR3Begin.move(3)

        /**
         * Shared empty arrays used as each read's starting hit slot, replaced when a read is
         * aligned.
         */
        private val emptyDiversityHitsArray: Array<DiversityGeneHit> = arrayOf()

        private val emptyGeneHitsArray: Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>> = arrayOf()

        private val byChimeraScore = Comparator<GeneCandidate> { a1, a2 ->
            compareByDScore(a1, a2)
        }

        /**
         * Orders candidates by totalScore, highest first, because compareByCScore swaps its
         * arguments.
         */
        private val byScore = Comparator<GeneCandidate> { a1, a2 ->
            compareByCScore(a1, a2)
        }

        /**
         * Orders hits by gene id, ascending; buildHits sorts each read's hits with it.
         */
        private val byGeneId = Comparator<GeneAlignmentHit<NucleotideSequence, VDJCGene>> { a1, a2 ->
            compareByGeneId(a1, a2)
        }

        /**
         * Sorts cs in place, highest first, then keeps leading candidates scoring at least
         * max(minSumScore, top × relativeMinScore), at most maxHits of them. Example: top 200,
         * relativeMinScore 0.8 and minSumScore 50 give a threshold of 160. An empty input is
         * returned unchanged.
         */
        private fun selectTopHits(cs: Array<GeneCandidate>, parameters: KGeneAlignmentParameters): Array<GeneCandidate> {
            if (cs.isEmpty())
                return cs

            cs.sortWith(byScore)

            val threshold = max(
                parameters.minSumScore,
                (cs[0].totalScore * parameters.relativeMinScore).toInt()
            )

            return limitHits(cs, threshold, parameters.maxHits)
        }

        private fun compareByDScore(a2: GeneCandidate, a1: GeneCandidate): Int {
            return a1.chimeraScore.compareTo(a2.chimeraScore)
        }

        /**
         * Parameters are declared as (a2, a1), so the comparison starts from the second argument
         * and gives descending order.
         */
        private fun compareByCScore(a2: GeneCandidate, a1: GeneCandidate): Int {
            return a1.totalScore.compareTo(a2.totalScore)
        }

        private fun compareByGeneId(
            a1: GeneAlignmentHit<NucleotideSequence, VDJCGene>,
            a2: GeneAlignmentHit<NucleotideSequence, VDJCGene>
        ): Int {
            return a1.gene.id.compareTo(a2.gene.id)
        }

        /**
         * Counts leading candidates until one scores below minSumScore or i have been taken, so cs
         * must be sorted descending. Returns cs itself when nothing is cut, otherwise a copy of
         * the prefix. An i of 0 gives an empty array.
         */
        fun limitHits(cs: Array<GeneCandidate>, minSumScore: Int, i: Int): Array<GeneCandidate> {
            var ne = 0
            while (ne < cs.size && ne < i
                && cs[ne].totalScore >= minSumScore
            )
                ne++

            return if (ne == cs.size) cs else Arrays.copyOf(cs, ne)
        }

        /**
         * Reads the absolute minimum score from either parameter type, converting the
         * KAlignerParameters value with toInt(). Any other type throws RuntimeException.
         */
        fun getAbsoluteMinScore2(parameters: AbstractKAlignerParameters): Int {
            if (parameters is KAlignerParameters)
                return parameters.getAbsoluteMinScore().toInt()
            else if (parameters is KAlignerParameters2)
                return parameters.getAbsoluteMinScore()

            throw RuntimeException()
        }

        /**
         * Only hits[0] (read 0) and hits[1] (read 1) are used; passing fewer than two lists
         * throws. The returned candidates follow the HashMap's order, not score order, and
         * selectTopHits sorts them.
         */
        fun groupByGene(
            vararg hits: List<GeneAlignmentHit<NucleotideSequence, VDJCGene>>
        ): Array<GeneCandidate> {
            // all gene ids
            val map: HashMap<VDJCGeneId, GeneCandidate> = HashMap()

            addHits(map, hits[0], 0)

            addHits(map, hits[1], 1)

            val cs = map.values.toTypedArray()

            // updating alignment scores
            for (c in cs) {
                c.updateTotalScore()
            }
            return cs
        }

        private fun addHits(
            map: MutableMap<VDJCGeneId, GeneCandidate>,
            hits: List<GeneAlignmentHit<NucleotideSequence, VDJCGene>>,
            i: Int
        ) {
            for (hit in hits) {
                val ri = hit.gene.id
                // Read-0 hits always start a new candidate, while read-1 hits join an existing
                // candidate with the same gene id. Example: read 0 hits A and B and read 1 hits B
                // and C, giving A (read 0), B (both reads) and C (read 1).
                var candidate = if (i == 0) null else map[ri]

                if (candidate == null) {
                    candidate = GeneCandidate()
                    map[ri] = candidate
                }

                candidate.setHit(i, hit)
            }
        }

        /**
         * Sorts each read's array in place by gene id, then walks them with one cursor per read.
         * Each step takes the smallest gene id at the cursors, collects the alignment from every
         * read whose cursor holds that same gene instance, and advances those cursors. Example:
         * read 0 [A, C] and read 1 [B, C] give A (read 0), B (read 1) and C (both). The result is
         * sorted by VDJCHit's natural order.
         */
        @JvmStatic
        fun buildHits(
            geneFeature: GeneFeature,
            geneHits: Array<Array<GeneAlignmentHit<NucleotideSequence, VDJCGene>>>
        ): Array<VDJCHit> {
            for (i in geneHits.indices)
                Arrays.sort(geneHits[i], byGeneId)
            var hits = ArrayList<VDJCHit>()
            val ii = IntArray(geneHits.size)
            while (true) {
                var mostFuckedUpGene: VDJCGene? = null
                for (iii in ii.indices)
                    if (ii[iii] < geneHits[iii].size) {
                        if (mostFuckedUpGene == null ||
                            mostFuckedUpGene.id.compareTo(geneHits[iii][ii[iii]].gene.id) > 0
                        ) {
                            mostFuckedUpGene = geneHits[iii][ii[iii]].gene
                        }
                    }

                // Reached once all cursors are exhausted; empty inputs reach it straight away and
                // give an empty array.
                if (mostFuckedUpGene == null) {
                    var completeHits: Array<VDJCHit> =
                        hits.toTypedArray()
                    Arrays.sort(completeHits)
                    return completeHits
                } else {
                    val als: Array<Alignment<NucleotideSequence>?> =
                        arrayOfNulls<Alignment<NucleotideSequence>>(geneHits.size)
                    for (iii in ii.indices)
                        if (ii[iii] < geneHits[iii].size && mostFuckedUpGene === geneHits[iii][ii[iii]].gene) {
                            als[iii] = geneHits[iii][ii[iii]].alignment
                            ii[iii]++
                        }
                    hits.add(VDJCHit(mostFuckedUpGene, als, geneFeature))
                }
            }
        }

        /**
         * Builds one VDJCHit per candidate, keeping candidate order. The read-0 hit fills slot 0
         * and the read-1 hit fills slot 1, and a missing one leaves its slot null. Each candidate
         * needs at least one hit, as groupByGene guarantees.
         */
        fun toVdjcHits(candidates: Array<GeneCandidate>, geneType: GeneType, gr: PairedEndVDJCAligner): Array<VDJCHit> {
            return Array(candidates.size) { i ->
                val c = candidates[i]

                val als = arrayOfNulls<Alignment<NucleotideSequence>>(2)
                var gene: VDJCGene? = null

                val vHit = c.vHit
                if (vHit != null) {
                    gene = vHit.gene
                    als[0] = vHit.alignment
                }

                val jHit = c.jHit
                if (jHit != null) {
                    assert(gene == null || gene === jHit.gene)
                    gene = jHit.gene
                    als[1] = jHit.alignment
                }

                val hitGene = gene!!
                val geneFeature = gr.parameters.getFeatureToAlign(geneType)!!

                VDJCHit(hitGene, als, geneFeature)
            }
        }
    }
}
