/*
 * Aligns a read pair by first trying to merge the two reads into one overlapped sequence. After a
 * merge, the merged sequence goes to a VDJCAlignerWithCandidates, and the result's history is
 * rewritten to record both reads and the overlap. Without one, the pair goes to a
 * PairedEndVDJCAligner. Genes and the events listener are forwarded to both inner aligners.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSQTuple
import com.fentatro.valrevo.basictypes.SequenceHistory
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.valrevo.vdjaligners.VDJCAligner
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import io.lorvivel.core.VDJCGene

class OverlapAligner(parameters: VDJCAlignerParameters) : VDJCAligner(parameters) {
    private val mainAligner = VDJCAlignerWithCandidates(parameters)
    private val fallbackAligner = PairedEndVDJCAligner(parameters)

    private val merger = ReadMerger(parameters.mergerParameters.overrideReadsLayout(parameters.readsLayout))

    override fun addGene(gene: VDJCGene): Int {
        mainAligner.addGene(gene)
        fallbackAligner.addGene(gene)
        return super.addGene(gene)
    }

    override fun setEventsListener(listener: AlignmentListener) {
        super.setEventsListener(listener)
        mainAligner.setEventsListener(listener)
        fallbackAligner.setEventsListener(listener)
    }

    override fun initialize() {
        mainAligner.ensureInitialized()
        // mainAligner is initialized first because the fallback receives a copy of it as its
        // overlap finder.
        fallbackAligner.overlapFinder = mainAligner.copy()
        fallbackAligner.ensureInitialized()
    }

    override fun align(tuple: NSQTuple): VDJCAlignments? {
        val overlap = merger.merge(tuple)
        return if (overlap.isSuccessful()) {
            var overlapResult =
                mainAligner.align(tuple.withElements(arrayOf(overlap.overlappedSequence)))
            // This event fires before the null check, so it is also sent when the merged sequence
            // fails to align.
            getEventsListener()?.onSuccessfulSequenceOverlap(overlapResult, tuple.weight)
            if (overlapResult != null) {
                // The main aligner saw a one-read tuple, so its first history entry is treated as
                // a raw sequence whose reverse-complement flag decides which read is listed first.
                val rawSequence = overlapResult.history[0] as SequenceHistory.RawSequence
                val reverseComplement = rawSequence.index.isReverseComplement
                // When reverse-complemented, read 1 is listed first and the offset is rebased by
                // the length difference: offset 30 with reads of 150 and 120 becomes 30 + 120 -
                // 150 = 0.
                val overlapHistory = SequenceHistory.Merge(
                    SequenceHistory.OverlapType.SequenceOverlap,
                    SequenceHistory.RawSequence(
                        tuple.id,
                        if (reverseComplement) 1.toByte() else 0.toByte(),
                        false,
                        if (reverseComplement) tuple.elements[1].size() else tuple.elements[0].size(),
                        tuple.weight
                    ),
                    SequenceHistory.RawSequence(
                        tuple.id,
                        if (reverseComplement) 0.toByte() else 1.toByte(),
                        overlap.reversed,
                        if (reverseComplement) tuple.elements[0].size() else tuple.elements[1].size(),
                        tuple.weight
                    ),
                    if (reverseComplement) overlap.offset + tuple.elements[1].size() - tuple.elements[0].size() else overlap.offset,
                    overlap.mismatches
                )
                // The original pair is kept only when the parameters ask to save original
                // sequences.
                val originalReads = if (parameters.isSaveOriginalSequence) arrayOf<NSQTuple?>(tuple) else null
                overlapResult = overlapResult.withHistory(arrayOf(overlapHistory), originalReads)
            }
            overlapResult
        } else {
            fallbackAligner.align(tuple)
        }
    }
}
