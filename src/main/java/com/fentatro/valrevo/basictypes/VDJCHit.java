package com.fentatro.valrevo.basictypes;

import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.search.Alignment;
import io.lorvivel.core.GeneFeature;
import io.lorvivel.core.ReferencePoint;
import io.lorvivel.core.VDJCGene;

import java.util.function.Function;

/**
 * A hit of one gene on the reads of an alignment: {@link #b} holds the gene's alignment onto each read
 * (null where the read has none), the gene side being {@link #feature} of the gene. {@link #d} is the
 * total score over the reads. Hits order by score, highest first.
 */
public final class VDJCHit implements Comparable<VDJCHit> {
    public final VDJCGene gene;
    public final Alignment<NucleotideSequence>[] b;
    public final GeneFeature feature;
    public final float d;

    public VDJCHit(VDJCGene gene, Alignment<NucleotideSequence>[] alignments, GeneFeature feature) {
        this.gene = gene;
        this.b = alignments;
        this.feature = feature;
        float score = 0;
        for (Alignment<NucleotideSequence> a : alignments)
            if (a != null)
                score += a.getScore();
        this.d = score;
    }

    @SuppressWarnings("unchecked")
    public VDJCHit(VDJCGene gene, Alignment<NucleotideSequence> alignment, GeneFeature feature) {
        this(gene, new Alignment[]{alignment}, feature);
    }

    public VDJCGene getGene() {
        return gene;
    }

    /** The same as {@link #feature}. */
    public GeneFeature getC() {
        return feature;
    }

    public float getScore() {
        return d;
    }

    /**
     * Position in read {@code target} of {@code point} of the gene, or -1 when the read has no alignment
     * of this gene, the point is not in the aligned feature or not in the aligned part of it.
     */
    public int getPosition(int target, ReferencePoint point) {
        Alignment<NucleotideSequence> alignment = b[target];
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
        Alignment<NucleotideSequence>[] mapped = new Alignment[b.length];
        for (int i = 0; i < b.length; i++)
            mapped[i] = b[i] == null ? null : mapper.apply(b[i]);
        return new VDJCHit(gene, mapped, feature);
    }

    @Override
    public int compareTo(VDJCHit o) {
        return Float.compare(o.d, d);
    }
}
