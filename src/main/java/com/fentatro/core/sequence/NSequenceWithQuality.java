package com.fentatro.core.sequence;

import com.fentatro.core.Range;

/**
 * A read: nucleotide sequence with the quality of each position.
 * <p>
 * Written in Java so that Kotlin callers may use both {@code getQuality()} and {@code .quality}.
 */
public final class NSequenceWithQuality {
    /** Quality given to every position when none is known. */
    private static final byte DEFAULT_QUALITY = 40;

    public static final NSequenceWithQuality EMPTY =
            new NSequenceWithQuality(NucleotideSequence.EMPTY, new SequenceQuality(new byte[0], true));

    private final NucleotideSequence sequence;
    private final SequenceQuality quality;

    public NSequenceWithQuality(NucleotideSequence sequence, SequenceQuality quality) {
        if (sequence.size() != quality.size())
            throw new IllegalArgumentException("Sequence and quality sizes differ.");
        this.sequence = sequence;
        this.quality = quality;
    }

    /** Every position gets qualityValue. */
    public NSequenceWithQuality(NucleotideSequence sequence, byte qualityValue) {
        this(sequence, SequenceQuality.getUniformQuality(qualityValue, sequence.size()));
    }

    /** Every position gets a good quality (40). */
    public NSequenceWithQuality(NucleotideSequence sequence) {
        this(sequence, DEFAULT_QUALITY);
    }

    /** Parses the nucleotides; every position gets a good quality (40). */
    public NSequenceWithQuality(String sequence) {
        this(new NucleotideSequence(sequence));
    }

    public NucleotideSequence getSequence() {
        return sequence;
    }

    public SequenceQuality getQuality() {
        return quality;
    }

    public int size() {
        return sequence.size();
    }

    /** Part of the read in the range; a reversed range gives the reverse complement of it. */
    public NSequenceWithQuality getRange(Range range) {
        NSequenceWithQuality part = getRange(range.getLower(), range.getUpper());
        return range.isReverse() ? part.getReverseComplement() : part;
    }

    /** Part of the read in [from, to). */
    public NSequenceWithQuality getRange(int from, int to) {
        if (from == 0 && to == size())
            return this;
        return new NSequenceWithQuality(sequence.getRange(from, to), quality.getRange(from, to));
    }

    /** This read followed by other. */
    public NSequenceWithQuality concatenate(NSequenceWithQuality other) {
        return new NSequenceWithQuality(sequence.concatenate(other.sequence), quality.concatenate(other.quality));
    }

    /** The read of the other strand: reverse complement sequence, reversed quality. */
    public NSequenceWithQuality getReverseComplement() {
        return new NSequenceWithQuality(sequence.getReverseComplement(), quality.reverse());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof NSequenceWithQuality))
            return false;
        NSequenceWithQuality other = (NSequenceWithQuality) o;
        return sequence.equals(other.sequence) && quality.equals(other.quality);
    }

    @Override
    public int hashCode() {
        return sequence.hashCode() * 31 + quality.hashCode();
    }

    @Override
    public String toString() {
        return sequence + "\n" + quality;
    }
}
