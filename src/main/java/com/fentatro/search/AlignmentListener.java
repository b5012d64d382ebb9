package com.fentatro.search;

import com.fentatro.valrevo.basictypes.VDJCAlignments;
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause;
import io.lorvivel.core.GeneType;

/** Receives what happens to each read in a VDJC aligner; weights are the reads' weights. */
public interface AlignmentListener {
    void onSuccessfulAlignment(VDJCAlignments result);

    /** The reads overlapped by sequence and were aligned merged; result is null if the merged read failed. */
    void onSuccessfulSequenceOverlap(VDJCAlignments result, double weight);

    /** The reads overlapped by their alignments and were aligned merged. */
    void onSuccessfulAlignmentOverlap(VDJCAlignments result);

    void onFailedAlignment(VDJCAlignmentFailCause cause, double weight);

    /** The top hits of geneType on the two reads disagree where the reads overlap. */
    void onTopHitSequenceConflict(VDJCAlignments result, GeneType geneType);

    /** The two reads hit different genes of geneType and the hits of one of them were dropped. */
    void onSegmentChimeraDetected(GeneType geneType, VDJCAlignments result);

    /** Which reads were realigned with a non-floating V bound: the right (second) and the left (first). */
    void onRealignmentWithForcedNonFloatingBound(boolean right, boolean left);

    void onNoCDR3PartsAlignment(double weight);

    void onPartialAlignment(double weight);
}
