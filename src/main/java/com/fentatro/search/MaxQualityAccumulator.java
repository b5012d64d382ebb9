package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

/**
 * Accumulates maximum of incoming qualities.
 */
public final class MaxQualityAccumulator implements QualityAccumulator {
    /**
     * Maxima of accumulated qualities.
     */
    private byte[] maxima;

    /**
     * Default constructor
     *
     * @param qualityLength length of target sequences.
     */
    public MaxQualityAccumulator(int qualityLength) {
        this.maxima = new byte[qualityLength];
    }

    /**
     * Accumulates quality.
     * <br />
     * The qualities of incoming sequences must be of the same length.  Otherwise, an
     * {@link IllegalArgumentException} will be thrown.
     *
     * @param quality quality.
     */
    @Override
    public final void accumulate(SequenceQuality quality) {
        // The length must match the constructor length exactly, and a mismatch throws before any
        // position changes.
        if (quality.size() != maxima.length)
            throw new IllegalArgumentException();

        // Maxima start at zero, so with no input every position reports zero.
        for (int i = 0; i < quality.size(); ++i)
            maxima[i] = (byte) Math.max(maxima[i], quality.value(i));
    }

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    @Override
    public final SequenceQuality getQuality() {
        return new SequenceQuality(maxima);
    }
}
