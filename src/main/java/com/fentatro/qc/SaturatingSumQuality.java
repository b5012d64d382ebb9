/*
 * Adds scaled per-position qualities into bytes that stay at 255 once reached, then converts each
 * sum back to a score through PhredTables' precomputed table; accumulate is synchronized so
 * concurrent calls do not lose additions.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

public final class SaturatingSumQuality implements QualityAccumulator {
    private final byte[] sums;

    public SaturatingSumQuality(final int length) {
        sums = new byte[length];
    }

    public final synchronized void accumulate(SequenceQuality q) {
        if (q.size() != sums.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < q.size(); i++)
            sums[i] = (byte)Math.min((sums[i] & 0xff) +
                    PhredTables.scaledScore(q.value(i)), 0xff);
    }

    @Override
    public final SequenceQuality toQuality() {
        byte[] r = new byte[sums.length];
        for (int i = 0; i < sums.length; i ++)
            r[i] = PhredTables.scoreByte(sums[i]);

        return new SequenceQuality(r);
    }
}
