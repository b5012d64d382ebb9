/*
 * Aligns a single read with an inner ReadAligner, either in one pass or, when the read is longer
 * than windowSize, over overlapping windows. In the windowed path, each window is aligned with a
 * private listener that only records the preferred fail cause. The window with the highest summed
 * best-hit score wins, and ties keep the earlier window. The winner's hit ranges are shifted by
 * the window start, and its target is replaced with the full read before success is reported. If
 * no window aligns, the recorded cause is reported as the failure.
 */
package com.fentatro.qc

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.valrevo.vdjaligners.VDJCAligner
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause

import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene

import java.util.EnumMap
import kotlin.math.min

class WindowedVDJCAligner(par: VDJCAlignerParameters,
                          private val windowSize: Int,
                          private val innerAligner: ReadAligner)
    : VDJCAligner(par) {

    /** Fail causes in order of preference; when several windows fail, the cause with the lower index is reported */
    private val failCauses = arrayOf(
            VDJCAlignmentFailCause.NoCDR3Parts,// best
            VDJCAlignmentFailCause.LowTotalScore,
            VDJCAlignmentFailCause.NoVHits,
            VDJCAlignmentFailCause.NoJHits,
            VDJCAlignmentFailCause.NoHits)

    override fun init() {
        innerAligner.prepare()
    }

    /**
     * Genes go to both the inner aligner and the base class, and the base class supplies the
     * returned value.
     */
    override fun addGene(gene: VDJCGene): Int {
        innerAligner.addGene(gene)
        return super.addGene(gene)
    }

    override fun process(tuple: NSQTuple): VDJCAlignments? {
        // one read
        if (tuple.reads.size != 1)
            throw ValidationException("Expected 1 read, got ${tuple.reads.size}", false)

        val seq = tuple.reads[0]

        // simple alignment if window is equal or larger then sequence length
        if (seq.size() <= windowSize) {
            // In this path, the inner aligner reports straight to the outer events listener.
            val simpleResult = innerAligner.align(tuple, getEventsListener())
            if (simpleResult != null) {
                onSuccessfulAlignment(simpleResult)
                return simpleResult
            }
            return null
        }

        // Collects failures across windows. Every other event throws
        // UnsupportedOperationException, so process throws if the inner aligner reports anything
        // but a failure during windowed alignment.
        val cachedListener = object : AlignerEventListener {
            var failCause: VDJCAlignmentFailCause? = null

            override fun onFailedAlignment(cause: VDJCAlignmentFailCause) {
                failCause.let { failCside ->
                    if (failCside == null)
                        failCause = cause
                    else {
                        // A cause not listed in failCauses has index -1 and so replaces any listed
                        // cause.
                        if (failCauses.indexOf(cause) < failCauses.indexOf(failCside))
                            failCause = cause
                    }
                }
            }

            override fun onSuccessfulAlignment(alignments: VDJCAlignments) {
                throw UnsupportedOperationException()
            }

            override fun onSuccessfulSequenceOverlap(alignments: VDJCAlignments) {
                throw UnsupportedOperationException()
            }

            override fun onSuccessfulAlignmentOverlap(alignments: VDJCAlignments) {
                throw UnsupportedOperationException()
            }

            override fun onTopHitSequenceConflict(alignments: VDJCAlignments, gene: GeneType) {
                throw UnsupportedOperationException()
            }

            override fun onSegmentChimeraDetected(segment: GeneType, alignments: VDJCAlignments) {
                throw UnsupportedOperationException()
            }

            override fun onRealignmentWithForcedNonFloatingBound(left: Boolean, right: Boolean) {
                throw UnsupportedOperationException()
            }

            override fun onNoCDR3PartsAlignment() {
                throw UnsupportedOperationException()
            }

            override fun onPartialAlignment() {
                throw UnsupportedOperationException()
            }
        }

        var bestAlignments: VDJCAlignments? = null
        var bestOffset = -1
        var start: Int
        var end = -1

        // The first window spans [0, windowSize). Each later window starts windowSize before the
        // previous end and ends windowSize / 2 past it, capped at the read length. For 250 bases
        // and windowSize 100, this gives [0,100), [0,150), [50,200) and [100,250), and the loop
        // stops once end equals the read length.
        do {
            if (end == -1) {
                start = 0
                end = windowSize
            } else {
                start = end - windowSize
                end = min(end + windowSize / 2, seq.size())
            }

            val window = seq.getRange(start, end)
            // Each window is aligned as a new single-read tuple that keeps the original id.
            val result = innerAligner.align(NSQTuple(tuple.id, arrayOf(window)), cachedListener)

            if (bestAlignments == null) {
                if (result != null) {
                    bestAlignments = result
                    bestOffset = start
                }
            } else {
                // The comparison is strictly greater, so on equal scores the earlier window is
                // kept.
                if (result != null && totalScore(result) > totalScore(bestAlignments)) {
                    bestAlignments = result
                    bestOffset = start
                }
            }
        } while (end != seq.size())

        if (bestAlignments != null) {
            // bestOffset is the start of the winning window and maps its coordinates back onto the
            // full read.
            val correctedAlignments = rebuildAlignments(bestAlignments, seq, bestOffset)

            onSuccessfulAlignment(correctedAlignments)
            return correctedAlignments
        }

        // failCause is still null here if no window reported a cause.
        onFailedAlignment(cachedListener.failCause)
        return null
    }

    companion object {
        /**
         * Only sequence2Range of each hit alignment moves by start; the reference sequence,
         * mutations, sequence1Range and score are carried over unchanged. A window starting at 50
         * with a hit on [10,80) gives [60,130).
         */
        private fun rebuildAlignments(alignments: VDJCAlignments, seq: NSequenceWithQuality, start: Int): VDJCAlignments {
            val allHits = EnumMap<GeneType, Array<VDJCHit>>(GeneType::class.java)
            for ((key, hits) in alignments.hits) {
                val rebuiltHits = hits.map { hit ->
                    hit.mapAlignments { alignment ->
                        HitAlignment(alignment.sequence1, alignment.mutations, alignment.sequence1Range,
                                alignment.sequence2Range.move(start), alignment.getScore())
                    }
                }
                allHits.put(key, rebuiltHits.toTypedArray())
            }

            // The first copy swaps in the shifted hits, and the second replaces targets with the
            // full read; all other fields pass through unchanged.
            val result = VDJCAlignments(alignments.alignmentsIndex, allHits, alignments.tagCount,
                    alignments.targets, alignments.history, alignments.originalReads,
                    alignments.mappingType, alignments.cloneIndex, alignments.metadata)
            return VDJCAlignments(result.alignmentsIndex, result.hits, result.tagCount,
                    arrayOf(seq), result.history, result.originalReads,
                    result.mappingType, result.cloneIndex, result.metadata)
        }

        // sum of the best hit scores over all V, D, J and C genes
        private fun totalScore(alignments: VDJCAlignments): Float {
            var score = 0.0f
            for (geneType in GeneType.VDJC_REFERENCE) {
                val hit = alignments.getBestHit(geneType)
                // A gene type without a best hit adds 0, so V at 300 and J at 50 with no D or C
                // give 350.
                score += hit?.score ?: 0.0f
            }
            return score
        }
    }
}
