/*
 * Tracks the largest per-string minimum quality seen and reports it as a uniform quality of the
 * configured length; input lengths are not checked, and the value starts at 0.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

public final class MinValueQuality implements QualityAccumulator {
    private byte maxValue;
    private int length;
    public MinValueQuality(int length) {
        this.length = length;
    }

    @Override
    public void accumulate(SequenceQuality s) {
        maxValue = (byte)Math.max(maxValue, s.minValue());
    }

    @Override
    public SequenceQuality toQuality() {
        return SequenceQuality.getUniformQuality(maxValue, length);
    }
}
