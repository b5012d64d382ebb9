package com.fentatro.core.sequence.quality;

import com.fentatro.qc.MaxQuality;
import com.fentatro.search.MinQualityAccumulator;
import com.fentatro.qc.MinValueQuality;
import com.fentatro.qc.PackedSumQuality;
import com.fentatro.search.QualityAccumulator;
import com.fentatro.qc.SaturatingSumQuality;
import com.fentatro.search.SumQualityAccumulator;

/**
 * Each constant binds to a constructor taking a size, so every call to create yields a new
 * aggregator instance.
 */
public enum QualityAggregationType {
    Min(MinQualityAccumulator::new),
    Max(MaxQuality::new),
    Sum(SumQualityAccumulator::new),
    Average(PackedSumQuality::new),
    MiniMax(MinValueQuality::new),
    BetaScore(SaturatingSumQuality::new);

    interface Factory {
        QualityAccumulator get(int size);
    }

    private final Factory factory;

    QualityAggregationType(Factory factory) {
        this.factory = factory;
    }

    /**
     * Returns a fresh aggregator per call; the size is passed straight to the constructor.
     */
    public final QualityAccumulator create(int size) {
        return factory.get(size);
    }
}
