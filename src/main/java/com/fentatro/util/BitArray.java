package com.fentatro.util;

import java.util.Arrays;

/**
 * Fixed-size set of bits, all clear at creation. The bulk operations and, or and not change this
 * array in place; both sides of and/or must have the same size.
 * <p>
 * Written in Java so that Kotlin callers may pass a value read from a map (a nullable type) to
 * {@link #or(BitArray)}.
 */
public final class BitArray implements Cloneable {
    private final long[] data;
    private final int size;

    public BitArray(int size) {
        this.size = size;
        this.data = new long[(size + 63) >>> 6];
    }

    private BitArray(long[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public int size() {
        return size;
    }

    public boolean get(int i) {
        checkIndex(i);
        return (data[i >>> 6] & (1L << i)) != 0;
    }

    public void set(int i) {
        checkIndex(i);
        data[i >>> 6] |= 1L << i;
    }

    public void setAll() {
        Arrays.fill(data, -1L);
        clearTail();
    }

    public void clearAll() {
        Arrays.fill(data, 0L);
    }

    public void and(BitArray other) {
        for (int i = 0; i < data.length; i++)
            data[i] &= other.data[i];
    }

    public void or(BitArray other) {
        for (int i = 0; i < data.length; i++)
            data[i] |= other.data[i];
    }

    /** Inverts every bit below size. */
    public void not() {
        for (int i = 0; i < data.length; i++)
            data[i] = ~data[i];
        clearTail();
    }

    /** True when no bit is set. */
    public boolean isClean() {
        for (long word : data)
            if (word != 0)
                return false;
        return true;
    }

    /** Number of set bits. */
    public int bitCount() {
        int count = 0;
        for (long word : data)
            count += Long.bitCount(word);
        return count;
    }

    @Override
    public BitArray clone() {
        return new BitArray(data.clone(), size);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BitArray other = (BitArray) o;
        return size == other.size && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(data);
    }

    /** Keeps the unused high bits of the last word clear, so bitCount, isClean and equals hold. */
    private void clearTail() {
        int tail = size & 63;
        if (tail != 0)
            data[data.length - 1] &= (1L << tail) - 1;
    }

    private void checkIndex(int i) {
        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException("Size: " + size + " index: " + i);
    }
}
