/*
 * Converts between scaled quality values and Phred-style scores using lookup tables and a
 * beta-distribution error probability. qualityTable maps each byte value to a score computed once
 * at class load. scaledScore and floatScore look up per-score values, clamped at the top.
 * toPhredScore turns a regularized incomplete beta value p into round(-10 log10 p).
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.SequenceQuality;

import org.apache.commons.math3.special.Beta;

public final class PhredTables {
    public static byte scoreByte(byte value) {
        // Treats the byte as unsigned, from 0 to 255.
        int i = (value & 0xff);
        if (i < 0 || i >= qualityTable.length)
            throw new IllegalArgumentException();

        return qualityTable[i];
    }

    public static int scaledScore(int phredScore) {
        // Scores above 79 return the last entry; negative scores are not clamped and index out of
        // range.
        if (phredScore >= intValues.length)
            return intValues[intValues.length - 1];
        return intValues[phredScore];
    }

    public static float floatScore(int score) {
        if (score >= floatValues.length)
            return floatValues[floatValues.length - 1];
        return floatValues[score];
    }

    private static final int[] intValues = new int[80];
    private static final float[] floatValues = new float[] {
            0.0F, 0.0F, 0.0F, 0.0F, 0.20354949F, 0.42384976F,
            0.65631455F, 0.898866F, 1.1498425F, 1.4079194F, 1.6720374F,
            1.9413438F, 2.2151444F, 2.49287F, 2.7740483F, 3.0582857F,
            3.34525F, 3.634658F, 3.9262686F, 4.219873F, 4.51529F,
            4.812363F, 5.110953F, 5.410938F, 5.7122087F, 6.014671F,
            6.3182373F, 6.6228313F, 6.9283834F, 7.23483F, 7.542115F,
            7.850188F, 8.1589985F, 8.468507F, 8.778672F, 9.0894575F,
            9.400831F, 9.712761F, 10.02522F, 10.338181F, 10.651618F,
            10.96551F, 11.279837F, 11.594577F, 11.909713F, 12.225226F,
            12.541102F, 12.857326F, 13.173882F, 13.490757F, 13.807939F,
            14.125416F, 14.443176F, 14.76121F, 15.079509F, 15.39806F,
            15.716856F, 16.035887F, 16.355148F, 16.67463F, 16.994322F,
            17.314222F, 17.634323F, 17.954617F, 18.275097F, 18.595758F,
            18.916597F, 19.237608F, 19.558783F, 19.88012F, 20.201612F,
            20.523258F, 20.84505F, 21.166988F, 21.489065F, 21.81128F,
            22.133625F, 22.4561F, 22.778702F, 23.101425F };

    private static final byte[] qualityTable;

    public static int scoreFromIndices(int i1, int i2) {
        return toPhredScore(indexToQuality(i1), indexToQuality(i2));
    }

    private static float indexToQuality(int i) {
        return (i * 20.0f) / 256.0f;
    }


    /**
     * Regularized incomplete beta function at 0.5 with shape parameters (0.5 + cs, 0.5 + ce - cs).
     */
    private static float betaPValue(float cs, float ce) {
        double x, b1;

        b1 = 0.5 + cs;
        x = 0.5 + ce;

        return (float) (Beta.regularizedBeta(0.5, b1, x - cs, DEFAULT_EPSILON, Integer.MAX_VALUE));
    }

    private static final double DEFAULT_EPSILON = 1e-7;


    static {
        // Static initializers run in textual order, so floatValues is already filled here, and
        // DEFAULT_EPSILON is a compile-time constant. Each intValues entry inverts indexToQuality:
        // 1.672 * 256 / 20 = 21.4 rounds to 21.
        for (int i = 0; i < floatValues.length; ++i)
            intValues[i] = Math.round(floatValues[i] * 256 / 20);

        // phred quality score
        qualityTable = new byte[256];
        // qualityTable[i] scores the quality i * 20 / 256 with equal start and end, calling the
        // beta function once per entry.
        for (int i = 0; i < qualityTable.length; ++i) {
            float v = indexToQuality(i);
            qualityTable[i] = (byte) toPhredScore(v, v);
        }
    }

    public static int toPhredScore(float start, float end) {
        double pValue = betaPValue(start, end);
        // Probabilities below the library's minimum error probability map to a fixed 58 instead of
        // a larger score.
        if (pValue < SequenceQuality.MIN_ERROR_PROBABILITY)
            return 58;
        // For example, p = 0.01 gives -log10 p = 2, so the score is 20.
        return (int) Math.round(-Math.log10(pValue) * 10);
    }
}
