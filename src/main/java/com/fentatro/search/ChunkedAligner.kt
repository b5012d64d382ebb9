/*
 * Aligns one read that may be longer than chunkSize by delegating to a wrapped
 * VDJCAlignerWithCandidates. Reads up to chunkSize are passed through with this aligner's own
 * events listener. Longer reads are cut into overlapping windows, each aligned with a private
 * listener that only gathers failure causes. The best-scoring window result is shifted back into
 * whole-read coordinates and reported; if no window aligns, the highest-priority gathered cause is
 * reported instead.
 */
package com.fentatro.search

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

/**
 * Uses the wrapped aligner for all alignment work; chunkSize is both the single-pass threshold and
 * the base of the window step.
 */
class ChunkedAligner(parameters: VDJCAlignerParameters, private val chunkSize: Int, private val aligner: VDJCAlignerWithCandidates) : VDJCAligner(parameters) {
    override fun align(tuple: NSQTuple): VDJCAlignments? {
        if (tuple.size() != 1) {
            throw ValidationException("Expected 1 read, got ${tuple.size()}", false)
        }
        val read = tuple[0]
        // A read of length exactly chunkSize still takes the single-pass path.
        if (read.size() <= chunkSize) {
            val result = aligner.alignWithListener(tuple, getEventsListener())
            if (result != null) {
                onSuccessfulAlignment(result)
                return result
            } else {
                return null
            }
        } else {
            var position = -1
            var bestResult: VDJCAlignments? = null
            var bestResultPosition = -1
            // Gathers only window failures; every other event throws, so the wrapped aligner must
            // not emit them while aligning a window.
            val listener = object : AlignmentListener {
                var failCause: VDJCAlignmentFailCause? = null

                override fun onSuccessfulAlignment(result: VDJCAlignments) {
                    throw UnsupportedOperationException()
                }

                override fun onSuccessfulSequenceOverlap(result: VDJCAlignments, weight: Double) {
                    throw UnsupportedOperationException()
                }

                override fun onSuccessfulAlignmentOverlap(result: VDJCAlignments) {
                    throw UnsupportedOperationException()
                }

                override fun onFailedAlignment(cause: VDJCAlignmentFailCause, weight: Double) {
                    // Keeps the cause with the lowest index in failCauses across all windows; a
                    // cause absent from that array gets index -1, so it outranks every listed
                    // cause and, once stored, is never replaced.
                    failCauses.indexOf(cause).let { causeIndex ->
                        val failCause = this.failCause
                        if (failCause != null) {
                            if (causeIndex < failCauses.indexOf(failCause)) {
                                this.failCause = cause
                            }
                        } else {
                            this.failCause = cause
                        }
                    }
                }

                override fun onTopHitSequenceConflict(result: VDJCAlignments, geneType: GeneType) {
                    throw UnsupportedOperationException()
                }

                override fun onSegmentChimeraDetected(geneType: GeneType, result: VDJCAlignments) {
                    throw UnsupportedOperationException()
                }

                override fun onRealignmentWithForcedNonFloatingBound(rel: Boolean, vEnd: Boolean) {
                    throw UnsupportedOperationException()
                }

                override fun onNoCDR3PartsAlignment(weight: Double) {
                    throw UnsupportedOperationException()
                }

                override fun onPartialAlignment(weight: Double) {
                    throw UnsupportedOperationException()
                }
            }
            // Walk over the read in overlapping windows and keep the best-scoring alignment
            do {
                // The window end advances by chunkSize/2, clamped to the read length, and the
                // start trails the previous end by chunkSize; with chunkSize 100 and a 260-long
                // read the windows are [0,100), [0,150), [50,200), [100,250) and [150,260), after
                // which the end equals 260 and the loop stops.
                val oldPosition = position
                if (oldPosition == -1) {
                    position = chunkSize
                } else {
                    position = min(position + chunkSize / 2, read.size())
                }
                val newPosition = if (oldPosition != -1) oldPosition - chunkSize else 0
                val result = aligner.alignWithListener(tuple.withElements(arrayOf(read.getRange(newPosition, position))), listener)
                // Only a strictly higher total score replaces the kept result, so on a tie the
                // earlier window wins; bestResultPosition records that window's start for
                // shifting.
                if (bestResult == null) {
                    if (result != null) {
                        bestResult = result
                        bestResultPosition = newPosition
                    }
                } else if (result != null && totalScore(result) > totalScore(bestResult)) {
                    bestResult = result
                    bestResultPosition = newPosition
                }
            } while (position != read.size())

            if (bestResult != null) {
                return shiftAlignments(bestResult, read, bestResultPosition).also { newResult -> onSuccessfulAlignment(newResult) }
            } else {
                // Relies on at least one window having reported a cause; it is reported once with
                // the tuple weight.
                val cause = listener.failCause!!
                onFailedAlignment(cause, tuple.weight)
                return null
            }

        }
    }

    /**
     * The wrapped aligner gets the gene too; the returned index comes from the base class.
     */
    override fun addGene(gene: VDJCGene): Int {
        aligner.addGene(gene)
        return super.addGene(gene)
    }

    override fun initialize() {
        aligner.ensureInitialized()
    }

    companion object {
        /**
         * Rebuilds every hit with each alignment's sequence2Range moved by delta, leaving the gene
         * side, mutations and score unchanged, and sets the full read as the target; a hit at
         * [20,80) in a window starting at 150 becomes [170,230).
         */
        private fun shiftAlignments(
            alignments: VDJCAlignments,
            read: NSequenceWithQuality,
            delta: Int
        ): VDJCAlignments {
            val hits = alignments.hits
            val shiftedHits = EnumMap<GeneType, Array<VDJCHit>>(GeneType::class.java)
            for ((key, value) in hits) {
                shiftedHits[key] = value.map { hit ->
                    hit.mapAlignments { alignment ->
                        Alignment(
                            alignment.sequence1,
                            alignment.mutations,
                            alignment.sequence1Range,
                            alignment.sequence2Range.move(delta),
                            alignment.score()
                        )
                    }
                }.toTypedArray<VDJCHit>()
            }
            return VDJCAlignments(
                alignments.alignmentsIndex,
                shiftedHits,
                alignments.tagCount,
                arrayOf(read),
                alignments.history,
                alignments.originalReads,
                alignments.mappingType,
                alignments.cloneIndex,
                alignments.annotations
            )
        }

        /**
         * Sums the best-hit score of each VDJC_REFERENCE gene type, counting a gene type without
         * hits as 0.
         */
        private fun totalScore(alignments: VDJCAlignments) =
            GeneType.VDJC_REFERENCE.asSequence().map { gt -> alignments.getBestHit(gt)?.score ?: 0F }.sum()
    }

    // Ordered by priority: the cause with the lowest index among all windows is reported
    private val failCauses = arrayOf(
        VDJCAlignmentFailCause.NoCDR3Parts,
        VDJCAlignmentFailCause.LowTotalScore,
        VDJCAlignmentFailCause.NoVHits,
        VDJCAlignmentFailCause.NoJHits,
        VDJCAlignmentFailCause.NoHits
    )
}
