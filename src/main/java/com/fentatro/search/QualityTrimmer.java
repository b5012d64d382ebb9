/*
 * Finds stretches of a quality string whose sliding-window sum meets an average threshold.
 * scanForBorder moves a window from a bound in either direction until its state flips and returns
 * the border, encoding a reached bound as -2 - position, which toBorderIndex decodes.
 * collectRanges pairs an inclusive scan, whose result plus one starts a range, with a
 * non-inclusive one, whose result plus one ends it, and keeps stretches at least one window long.
 * findGoodRanges scans the whole string forward, findRangesAround widens a given range and then
 * collects on both sides, and findBestRange picks the range with the largest quality sum.
 */
package com.fentatro.search;

import com.fentatro.core.Range;
import com.fentatro.core.sequence.SequenceQuality;
import com.fentatro.core.sequence.quality.QualityTrimmerParameters;

import java.util.ArrayList;
import java.util.List;

public final class QualityTrimmer {
    private QualityTrimmer() { }

    /**
     * Scans for the border where the window quality sum crosses the threshold.
     *
     * @return border position, or {@code -2 - position} if the bound was reached without crossing the threshold
     */
    private static int scanForBorder(SequenceQuality quality, int lowerBound, int upperBound,
                                       int scanIncrement, boolean inclusive,
                                       QualityTrimmerParameters parameters) {
        final float qualityThreshold = parameters.getAverageQualityThreshold();
        final int windowSize = parameters.getWindowSize();

        // An empty quality returns -1 forward and 0 backward, values toBorderIndex leaves
        // unchanged.
        if (quality.size() == 0)
            return scanIncrement == 1 ? -1 : 0;

        if (scanIncrement != 1 && scanIncrement != -1)
            throw new IllegalArgumentException("Wrong value for scanIncrement.");

        // Auxiliary variables holding initial state.
        int windowSizeLocal = Math.min(upperBound - lowerBound, windowSize);
        // The window shrinks to the scanned span, and the threshold is on the sum: average 20 over
        // 5 positions gives ceil(100) = 100.
        int windowQualitySumThreshold = (int) Math.ceil(qualityThreshold * windowSizeLocal);
        int windowQualitySum = 0;

        // Trailing window edge.
        int i = scanIncrement == 1 ? lowerBound : upperBound - 1;
        // Leading window edge.
        int j = i;

        // Initial window stabilization loop.
        for (int jj = 0; jj < windowSizeLocal; ++jj, j += scanIncrement)
            windowQualitySum += quality.value(j);

        // Check whether this current position is "good".
        if (inclusive == windowQualitySum >= windowQualitySumThreshold) {

            // Scanning loop, moving the window backwards
            int k = 0;
            // The comparison parses as inclusive == (sum >= threshold); when the first window
            // already has the state being sought, it moves against the scan direction, at most its
            // width, to find where that state begins.
            while (k < windowSizeLocal) {
                i -= scanIncrement;
                j -= scanIncrement;

                // Check for boundary case.
                if (i < 0 || i >= quality.size()) {
                    // Go to the border inclusive.
                    while (j >= lowerBound && j < upperBound &&
                            inclusive != quality.value(j) < qualityThreshold)
                        j -= scanIncrement;
                    // At the sequence end, j walks back over positions whose own value is on the
                    // sought side, at or above the average when inclusive and below it otherwise,
                    // stopping at the bound.
                    return j;
                }

                // Updating current sum.
                windowQualitySum = windowQualitySum + quality.value(i) - quality.value(j);

                if (inclusive != windowQualitySum >= windowQualitySumThreshold) {
                    // Window state changed; step back over positions still on the initial side
                    while (inclusive != quality.value(j) < qualityThreshold && k < windowSizeLocal) {
                        j -= scanIncrement;
                        ++k;
                    }

                    // k shares its budget with the outer loop, so the whole backward move never
                    // exceeds one window width.
                    return j;
                }

                ++k;
            }

            // If the state holds for a full window width, the border is one step back from the
            // leading edge.
            return j - scanIncrement;
        }

        // Scan until the window state changes or the bound is reached.
        while (inclusive != windowQualitySum >= windowQualitySumThreshold &&
                j >= lowerBound && j < upperBound) {
            // Forward step: the value leaving at i is dropped and the one entering at j added, so
            // the sum stays that of the window without re-adding it.
            windowQualitySum = windowQualitySum - quality.value(i) + quality.value(j);
            i += scanIncrement;
            j += scanIncrement;
        }

        // Remember whether the bound was reached without changing the window state.
        boolean boundReached = inclusive != windowQualitySum >= windowQualitySumThreshold;

        // Step back to the border.
        do {
            // j sits one past the window, so the do-while steps back at least once, then goes on
            // over positions whose value is on the sought side.
            j -= scanIncrement;
        } while (j >= lowerBound && j < upperBound &&
                inclusive != quality.value(j) < qualityThreshold);

        // Example: j = 5 is returned as -7, and toBorderIndex(-7) gives 5 again; j = -1 stays -1.
        if (boundReached)
            return -j - 2;
        else
            return j;
    }

    /**
     * Values from -1 up are plain borders; anything lower is mapped back from -2 - position, so -2
     * becomes 0.
     */
    private static int toBorderIndex(int i) {
        if (i >= -1)
            return i;
        else
            return (-i) - 2;
    }

    public static Range[] findGoodRanges(SequenceQuality quality, QualityTrimmerParameters parameters) {
        ArrayList<Range> result = new ArrayList<>();
        QualityTrimmer.collectRanges(quality, parameters, 0, 1, false, result);
        return result.toArray(new Range[0]);
    }

    private static void collectRanges(SequenceQuality quality, QualityTrimmerParameters parameters, int initialBound,
                                      int rangeIncrement, boolean reverse, List<Range> buffer) {
        // Find border of the best ranges with respect to default parameters.
        int b = initialBound;
        // Each pass finds one stretch at or after b and moves b past it; the loop ends when b
        // leaves the string or no window meets the threshold.
        while (b >= 0 && b < quality.size()) {
            // Forward the span is [b, size); backward it is [0, b).
            int rightBorder = scanForBorder(quality, rangeIncrement == 1 ? b : 0,
                    rangeIncrement == 1 ? quality.size() : b, rangeIncrement, true, parameters);

            // Only an encoded bound-reached value is below -1, meaning no window in the span meets
            // the threshold.
            if (rightBorder < -1)
                break;

            // The second scan starts at the first position of the stretch; toBorderIndex accepts
            // both plain and bound-reached results, so a stretch running to the end still gets
            // closed.
            int rightBorderLeft = scanForBorder(quality, rangeIncrement == 1 ? rightBorder + rangeIncrement : 0,
                    rangeIncrement == 1 ? quality.size() : rightBorder + rangeIncrement, rangeIncrement, false, parameters);

            rightBorderLeft = toBorderIndex(rightBorderLeft);

            // Stretches shorter than one window are skipped: with window 5, borders 9 and 14 give
            // [10, 15), which is kept.
            if (Math.abs(rightBorderLeft - rightBorder) >= parameters.getWindowSize()) {
                // Forward, a range starting where the last one ends is merged into it through
                // setUpper; backward ranges are inserted at the front, so the buffer stays
                // ascending.
                if (rangeIncrement == 1)
                    if (!buffer.isEmpty() && buffer.get(buffer.size() - 1).getUpper() == rightBorder + 1)
                        buffer.set(buffer.size() - 1, buffer.get(buffer.size() - 1).setUpper(rightBorderLeft + 1));
                    else
                        buffer.add(new Range(rightBorder + 1, rightBorderLeft + 1, reverse));
                else if (!buffer.isEmpty() && buffer.get(buffer.size() - 1).getLower() == rightBorder)
                    buffer.set(buffer.size() - 1, buffer.get(buffer.size() - 1).setLower(rightBorderLeft));
                else
                    buffer.add(0, new Range(rightBorderLeft, rightBorder, reverse));
            }

            b = rightBorderLeft + rangeIncrement;
        }
    }

    public static Range[] findRangesAround(SequenceQuality quality, QualityTrimmerParameters parameters, Range initialRange) {
        // The initial range is widened outward, leftward over [0, lower) and rightward over
        // [upper, size), until windows stop meeting the threshold; right gets +1 to become
        // exclusive.
        int left = scanForBorder(quality, 0, initialRange.getLower(), -1, false, parameters);
        left = toBorderIndex(left);
        int right = scanForBorder(quality, initialRange.getUpper(), quality.size(), 1, false, parameters);
        right = toBorderIndex(right) + 1;

        ArrayList<Range> result = new ArrayList<>();
        result.add(new Range(left, right, initialRange.isReverse()));

        // More ranges are collected on a side only if a full window fits there; backward results
        // land before the widened range, forward ones after it.
        if (left > parameters.getWindowSize() - 1)
            collectRanges(quality, parameters, left - 1, -1, initialRange.isReverse(), result);

        if (right <= quality.size() - parameters.getWindowSize())
            collectRanges(quality, parameters, right, 1, initialRange.isReverse(), result);

        return result.toArray(new Range[0]);
    }


    public static Range findBestRange(SequenceQuality qual, QualityTrimmerParameters parameters) {
        Range[] rc = findGoodRanges(qual, parameters);

        if (rc.length == 0)
            return null;

        int max = 0;
        Range bestRange = rc[0];
        // Ranges compete by total quality, not length; a strictly greater sum is needed, so the
        // earliest range keeps a tie.
        for (int i = bestRange.getLower(); i < bestRange.getUpper(); ++i)
            max += qual.value(i);

        for (int j = 1; j < rc.length; ++j) {
            int currMax = 0;
            for (int i = rc[j].getLower(); i < rc[j].getUpper(); ++i)
                currMax += qual.value(i);

            if (currMax > max) {
                max = currMax;
                bestRange = rc[j];
            }
        }

        return bestRange;
    }
}
