package com.fentatro.valrevo.basictypes;

import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.search.Alignment;
import io.lorvivel.core.GeneFeature;
import io.lorvivel.core.ReferencePoint;
import io.lorvivel.core.VDJCGene;

import java.util.function.Function;

/**
 * A hit of one gene on the reads of an alignment: {@link #alignments} holds the gene's alignment onto each read
 * (null where the read has none), the gene side being {@link #feature} of the gene. {@link #score} is the
 * total score over the reads. Hits order by score, highest first.
 */
public final class VDJCHit implements Comparable<VDJCHit> {
    public final VDJCGene gene;
    public final Alignment<NucleotideSequence>[] alignments;
    public final GeneFeature feature;
    public final float score;

    public VDJCHit(VDJCGene gene, Alignment<NucleotideSequence>[] alignments, GeneFeature feature) {
        this.gene = gene;
        this.alignments = alignments;
        this.feature = feature;
        float score = 0;
        for (Alignment<NucleotideSequence> a : alignments)
            if (a != null)
                score += a.getScore();
        this.score = score;
    }

    @SuppressWarnings("unchecked")
    public VDJCHit(VDJCGene gene, Alignment<NucleotideSequence> alignment, GeneFeature feature) {
        this(gene, new Alignment[]{alignment}, feature);
    }

    public VDJCGene getGene() {
        return gene;
    }

    public float getScore() {
        return score;
    }

    /**
     * Position in read {@code target} of {@code point} of the gene, or -1 when the read has no alignment
     * of this gene, the point is not in the aligned feature or not in the aligned part of it.
     */
    public int getPosition(int target, ReferencePoint point) {
        Alignment<NucleotideSequence> alignment = alignments[target];
        if (alignment == null)
            return -1;
        int position = gene.getReferencePoints().getRelativePosition(feature, point);
        if (position < 0 || position < alignment.sequence1Range.getLower() || position > alignment.sequence1Range.getUpper())
            return -1;
        int seq2 = alignment.convertToSeq2Position(position);
        return seq2 < 0 ? -seq2 - 1 : seq2;
    }

    /** The same gene with each read's alignment replaced by {@code mapper}'s result (nulls stay). */
    @SuppressWarnings("unchecked")
    public VDJCHit mapAlignments(Function<Alignment<NucleotideSequence>, Alignment<NucleotideSequence>> mapper) {
        Alignment<NucleotideSequence>[] mapped = new Alignment[alignments.length];
        for (int i = 0; i < alignments.length; i++)
            mapped[i] = alignments[i] == null ? null : mapper.apply(alignments[i]);
        return new VDJCHit(gene, mapped, feature);
    }

    @Override
    public int compareTo(VDJCHit o) {
        return Float.compare(o.score, score);
    }
}
