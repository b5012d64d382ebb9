package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

import java.util.Arrays;

/**
 * Accumulates minimum of incoming qualities.
 */
public final class MinQualityAccumulator implements QualityAccumulator {
    /**
     * Minima of accumulated qualities.
     */
    private byte[] minima;

    /**
     * Default constructor
     *
     * @param qualityLength quality length
     */
    public MinQualityAccumulator(int qualityLength) {
        this.minima = new byte[qualityLength];
        // Filled with Byte.MAX_VALUE (127) so that the first input replaces every position. With
        // no input, getQuality reports 127 everywhere.
        Arrays.fill(minima, Byte.MAX_VALUE);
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
        if (quality.size() != minima.length)
            throw new IllegalArgumentException();

        // For example, values 30 and then 22 at one position leave 22, since a position's value
        // can only decrease.
        for (int i = 0; i < quality.size(); ++i)
            minima[i] = (byte) Math.min(minima[i], quality.value(i));
    }

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    @Override
    public final SequenceQuality getQuality() {
        return new SequenceQuality(minima);
    }
}
