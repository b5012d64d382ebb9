/*
 * Builder contract that grows its capacity, appends sequences of the same type and yields the
 * finished sequence.
 */
package com.fentatro.search;

public interface SequenceAppender<S extends Sequence2<S>> {
    int length();

    SequenceAppender<S> ensureCapacity(int capacity);

    S createAndDestroy();

    SequenceAppender<S> append(S sequence);
}
