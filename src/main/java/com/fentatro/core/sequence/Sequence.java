package com.fentatro.core.sequence;

import com.fentatro.core.Range;
import com.fentatro.search.Sequence2;

/**
 * Immutable sequence of letter codes of an alphabet. Sequences of the same type are equal when
 * their codes are, and compare code by code.
 * <p>
 * Written in Java so that Kotlin sees the bound of S as a Java one, which also admits the
 * nullable bound of {@code SequenceProvider<S : Sequence<S>?>}.
 */
public abstract class Sequence<S extends Sequence<S>> implements Sequence2<S>, Comparable<S> {
    public abstract Alphabet<S> getAlphabet();

    @Override
    public abstract int size();

    public abstract byte codeAt(int position);

    public char symbolAt(int position) {
        return getAlphabet().codeToSymbol(codeAt(position));
    }

    /** Sub-sequence [from, to). */
    @Override
    public abstract S getRange(int from, int to);

    /** Sub-sequence of the range; a reversed range gives the sub-sequence reversed. */
    public S getRange(Range range) {
        S sub = getRange(range.getLower(), range.getUpper());
        if (!range.isReverse())
            return sub;
        SequenceBuilder<S> builder = getAlphabet().createBuilder().ensureCapacity(sub.size());
        for (int i = sub.size() - 1; i >= 0; --i)
            builder.append(sub.codeAt(i));
        return builder.createAndDestroy();
    }

    /** Copy of the codes. */
    public byte[] asArray() {
        byte[] result = new byte[size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = codeAt(i);
        return result;
    }

    @Override
    public SequenceBuilder<S> getBuilder() {
        return getAlphabet().createBuilder();
    }

    @Override
    public int compareTo(S other) {
        int n = Math.min(size(), other.size());
        for (int i = 0; i < n; ++i) {
            int c = Byte.compare(codeAt(i), other.codeAt(i));
            if (c != 0)
                return c;
        }
        return Integer.compare(size(), other.size());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        Sequence<?> other = (Sequence<?>) o;
        if (other.size() != size())
            return false;
        for (int i = 0; i < size(); ++i)
            if (codeAt(i) != other.codeAt(i))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 17;
        for (int i = 0; i < size(); ++i)
            h = h * 31 + codeAt(i);
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(size());
        for (int i = 0; i < size(); ++i)
            sb.append(symbolAt(i));
        return sb.toString();
    }
}
