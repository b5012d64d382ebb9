package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

/**
 * Accumulates sum of incoming qualities.
 */
public final class SumQualityAccumulator implements QualityAccumulator {
    /**
     * Bytes storing sums of qualities.
     */
    private final byte[] sums;

    /**
     * Default constructor.
     *
     * @param qualityLength length of target sequences.
     */
    public SumQualityAccumulator(int qualityLength) {
        // Sums start at zero, and each position holds one unsigned sum in a byte.
        sums = new byte[qualityLength];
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

        // Stored bytes are read as unsigned (0xFF &) and saturate at 255 (Byte.MAX_VALUE * 2 + 1),
        // so a stored byte may be negative. For example, 250 plus a contribution of 10 stays at
        // 255 and does not wrap.
        for (int i = 0; i < quality.size(); ++i)
            sums[i] = (byte) Math.min((0xFF & sums[i]) + QualitySums.toSum(quality.value(i)), Byte.MAX_VALUE * 2 + 1);
    }

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    @Override
    public final SequenceQuality getQuality() {
        byte[] qualities = new byte[sums.length];
        for (int i = 0; i < sums.length; ++i)
            qualities[i] = QualitySums.toQuality(sums[i]);
        return new SequenceQuality(qualities);
    }
}
