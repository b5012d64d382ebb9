package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

/**
 * A quality accumulator of this package: the same as {@link com.fentatro.search.QualityAccumulator},
 * whose result it gives as {@link #toQuality()}.
 */
public interface QualityAccumulator extends com.fentatro.search.QualityAccumulator {
    SequenceQuality toQuality();

    @Override
    default SequenceQuality getQuality() {
        return toQuality();
    }
}
