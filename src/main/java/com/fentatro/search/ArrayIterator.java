/*
 * Iterates over a caller-supplied array from first slot to last as an Iterator, reading the array
 * in place; remove is rejected.
 */
package com.fentatro.search;

import java.util.Iterator;

public final class ArrayIterator<T> implements Iterator<T> {
    private final T[] array;
    /**
     * Starts one before slot 0 because next pre-increments; with length 3 it yields indices 0, 1
     * and 2, then hasNext turns false.
     */
    private int index = -1;

    public ArrayIterator(T[] array) {
        this.array = array;
    }

    @Override
    public final boolean hasNext() {
        return index < array.length - 1;
    }

    @Override
    public final T next() {
        return array[++index];
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
