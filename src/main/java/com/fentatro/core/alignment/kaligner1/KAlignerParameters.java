package com.fentatro.core.alignment.kaligner1;

import com.fentatro.core.alignment.AlignmentScoring;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.search.GeneAligner;
import io.lorvivel.core.VDJCGene;

/**
 * Parameters of a gene aligner with linear or affine gaps: hits score at least absoluteMinScore and
 * relativeMinScore of the best hit, at most maxHits of them; a floating bound lets the alignment
 * start (left) or end (right) inside the gene.
 */
public final class KAlignerParameters implements AbstractKAlignerParameters, Cloneable {
    private final AlignmentScoring<NucleotideSequence> scoring;
    private final boolean floatingLeftBound;
    private final boolean floatingRightBound;
    private int absoluteMinScore;
    private float relativeMinScore;
    private final int maxHits;

    public KAlignerParameters(AlignmentScoring<NucleotideSequence> scoring, boolean floatingLeftBound,
                              boolean floatingRightBound, int absoluteMinScore, float relativeMinScore, int maxHits) {
        this.scoring = scoring;
        this.floatingLeftBound = floatingLeftBound;
        this.floatingRightBound = floatingRightBound;
        this.absoluteMinScore = absoluteMinScore;
        this.relativeMinScore = relativeMinScore;
        this.maxHits = maxHits;
    }

    @Override
    public AlignmentScoring<NucleotideSequence> getScoring() {
        return scoring;
    }

    public int getAbsoluteMinScore() {
        return absoluteMinScore;
    }

    public void setAbsoluteMinScore(int absoluteMinScore) {
        this.absoluteMinScore = absoluteMinScore;
    }

    public float getRelativeMinScore() {
        return relativeMinScore;
    }

    public void setRelativeMinScore(float relativeMinScore) {
        this.relativeMinScore = relativeMinScore;
    }

    @Override
    public KAlignerParameters clone() {
        try {
            return (KAlignerParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public GeneAligner<NucleotideSequence, VDJCGene, ?> createAligner() {
        return new KAligner(scoring, floatingLeftBound, floatingRightBound, absoluteMinScore, relativeMinScore, maxHits);
    }
}
