package com.fentatro.valrevo.vdjaligners;

import com.fentatro.core.alignment.kaligner1.AbstractKAlignerParameters;
import io.lorvivel.core.GeneFeature;
import io.lorvivel.core.ReferencePoint;

/**
 * How the genes of one type (V, J or C) are aligned: the part of the gene aligned, the aligner, the
 * scores a hit (or a group of hits of one gene over the reads) needs, and the points that trigger a
 * realignment with a floating bound.
 */
public final class KGeneAlignmentParameters {
    private final GeneFeature geneFeatureToAlign;
    private final AbstractKAlignerParameters parameters;
    private final int minSumScore;
    private final float relativeMinScore;
    private final int maxHits;
    private final int edgeRealignmentMinScoreOverride;
    private final ReferencePoint leftForceRealignmentTrigger;
    private final ReferencePoint rightForceRealignmentTrigger;

    public KGeneAlignmentParameters(GeneFeature geneFeatureToAlign, AbstractKAlignerParameters parameters,
                                    int minSumScore, float relativeMinScore, int maxHits,
                                    int edgeRealignmentMinScoreOverride,
                                    ReferencePoint leftForceRealignmentTrigger,
                                    ReferencePoint rightForceRealignmentTrigger) {
        this.geneFeatureToAlign = geneFeatureToAlign;
        this.parameters = parameters;
        this.minSumScore = minSumScore;
        this.relativeMinScore = relativeMinScore;
        this.maxHits = maxHits;
        this.edgeRealignmentMinScoreOverride = edgeRealignmentMinScoreOverride;
        this.leftForceRealignmentTrigger = leftForceRealignmentTrigger;
        this.rightForceRealignmentTrigger = rightForceRealignmentTrigger;
    }

    public GeneFeature getGeneFeatureToAlign() {
        return geneFeatureToAlign;
    }

    public AbstractKAlignerParameters getParameters() {
        return parameters;
    }

    public int getMinSumScore() {
        return minSumScore;
    }

    public float getRelativeMinScore() {
        return relativeMinScore;
    }

    public int getMaxHits() {
        return maxHits;
    }

    /** Minimal score of an edge realignment on the other read; 0 or less: the aligner's own minimum. */
    public int getEdgeRealignmentMinScoreOverride() {
        return edgeRealignmentMinScoreOverride;
    }

    /** With an unaligned read part reaching past this gene point on the left, realign floating left; or null. */
    public ReferencePoint getLeftForceRealignmentTrigger() {
        return leftForceRealignmentTrigger;
    }

    public ReferencePoint getRightForceRealignmentTrigger() {
        return rightForceRealignmentTrigger;
    }
}
