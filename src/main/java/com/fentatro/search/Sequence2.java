/*
 * Self-typed sequence contract: slicing by range, a size, and a builder for appending.
 */
package com.fentatro.search;

public interface Sequence2<S extends Sequence2<S>> {
    S getRange(int from, int to);

    int size();

    SequenceAppender<S> getBuilder();
}
