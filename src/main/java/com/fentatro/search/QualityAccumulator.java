package com.fentatro.search;

import com.fentatro.core.sequence.SequenceQuality;

/**
 * Accumulator of qualities of overlapping sequences.
 */
public interface QualityAccumulator {
    /**
     * Accumulates quality.
     * <br />
     * The qualities of incoming sequences must be of the same length.
     *
     * @param quality quality.
     */
    void accumulate(SequenceQuality quality);

    /**
     * Returns accumulated quality
     *
     * @return accumulated quality
     */
    SequenceQuality getQuality();
}
