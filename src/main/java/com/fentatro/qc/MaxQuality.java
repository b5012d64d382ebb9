/*
 * Keeps, for each position, the highest quality seen across all accumulated quality strings, which
 * must match the constructor's length; every position starts at 0.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

public final class MaxQuality implements QualityAccumulator {
    private byte[] maxima;

    public MaxQuality(int length) {
        maxima = new byte[length];
    }


    public final void accumulate(SequenceQuality q) {
        if (q.size() != maxima.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < q.size(); i++)
            maxima[i] = (byte) Math.max(maxima[i], q.value(i));
    }

    public final SequenceQuality toQuality() {
        return new SequenceQuality(maxima);
    }
}
