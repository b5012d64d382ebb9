package com.fentatro.core.sequence.quality;

import com.fentatro.core.Range;

/**
 * Receives, for each sequence id, its original position and the range kept after trimming.
 */
public interface ReadTrimmerListener {
    void onSequence(int id, int originalPosition, Range trimmedRange, boolean reversed, double weight);
}
