package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

import java.util.Arrays;

/**
 * Variant of {@link SumQualityAccumulator} with cap of quality value.
 */
public final class CappedSumQualityAccumulator implements QualityAccumulator {
    /**
     * Upper bound of resulting quality.
     */
    private byte cap;
    /**
     * Bytes storing sums of quality values.
     */
    private byte[] sums;

    /**
     * Default constructor
     *
     * @param qualityLength length of target sequences.
     */
    public CappedSumQualityAccumulator(int qualityLength) {
        // The cap is fixed at 50, and no parameter changes it.
        this.cap = 50;
        this.sums = new byte[qualityLength];
        // Every position starts at zero, so before any accumulate call getQuality
        // reports 0.
        Arrays.fill(sums, (byte) 0);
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
    public final synchronized void accumulate(SequenceQuality quality) {
        if (quality.size() != sums.length)
            throw new IllegalArgumentException();

        // The sum is taken in int before clamping to the cap, so it cannot wrap the byte.
        // Positions already equal to the cap are left untouched.
        for (int i = 0; i < quality.size(); ++i) {
            // Skip positions where the cap is already reached.
            if (sums[i] != cap) {
                // Accumulate value.
                sums[i] = (byte) Math.min(sums[i] + quality.value(i), cap);
            }
        }
    }

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    @Override
    public final SequenceQuality getQuality() {
        return new SequenceQuality(sums);
    }
}
