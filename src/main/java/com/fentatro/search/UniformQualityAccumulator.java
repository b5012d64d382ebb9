package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

/**
 * Accumulates a uniform quality equal to the maximum of minimal values of incoming qualities.
 */
public final class UniformQualityAccumulator implements QualityAccumulator {
    /**
     * Target quality length.
     */
    private int length;

    /**
     * Maximum of minimal values of incoming qualities.
     */
    private byte maxValue;

    /**
     * Default constructor
     *
     * @param qualityLength length of target sequences.
     */
    public UniformQualityAccumulator(int qualityLength) {
        this.length = qualityLength;
    }

    /**
     * Accumulates quality.
     *
     * @param quality quality.
     */
    @Override
    public final void accumulate(SequenceQuality quality) {
        // There is no length check, because only the minimum of each input counts. Since maxValue
        // starts at zero, an empty accumulator yields zero everywhere.
        maxValue = (byte) Math.max(maxValue, quality.minValue());
    }

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    @Override
    public final SequenceQuality getQuality() {
        // For example, inputs with minima 12 and 20 give the value 20 at each of the length
        // positions.
        return SequenceQuality.getUniformQuality(maxValue, length);
    }
}
