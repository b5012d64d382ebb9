package io.lorvivel.core;

import com.fentatro.core.Range;

/**
 * Reading a sequence by range and by gene feature. Declared in Java so that implementations may
 * return a nullable feature ({@code AbstractPartitionedSequence}) or a
 * non-null one.
 */
public interface FeatureSequence<S> {
    S getSequence(Range range);

    /** The feature's sequence, or null when one of its points is not known. */
    S getFeature(GeneFeature feature);
}
