package com.fentatro.core;

/**
 * Half-open interval [lower, upper) of positions. A reversed range reads from upper towards lower:
 * its from is upper and its to is lower, so {@code new Range(10, 4)} is [4, 10) reversed.
 * <p>
 * Written in Java so that Kotlin callers may use both {@code isEmpty()} and the property form
 * {@code isEmpty}.
 */
public final class Range {
    private final int lower, upper;
    private final boolean reversed;

    public Range(int lower, int upper, boolean reversed) {
        if (lower > upper)
            throw new IllegalArgumentException("lower > upper: " + lower + " > " + upper);
        this.lower = lower;
        this.upper = upper;
        this.reversed = reversed;
    }

    /** From and to in reading order; from > to gives a reversed range. */
    public Range(int from, int to) {
        this(Math.min(from, to), Math.max(from, to), from > to);
    }

    /** Smaller boundary (inclusive). */
    public int getLower() {
        return lower;
    }

    /** Larger boundary (exclusive). */
    public int getUpper() {
        return upper;
    }

    /** Start in reading order: lower, or upper for a reversed range. */
    public int getFrom() {
        return reversed ? upper : lower;
    }

    /** End in reading order: upper, or lower for a reversed range. */
    public int getTo() {
        return reversed ? lower : upper;
    }

    public int length() {
        return upper - lower;
    }

    public boolean isEmpty() {
        return lower == upper;
    }

    public boolean isReverse() {
        return reversed;
    }

    /** True for positions in [lower, upper]; both boundaries count. */
    public boolean containsBoundary(int position) {
        return lower <= position && position <= upper;
    }

    /** Common part, or null when the ranges share no position; keeps the direction of this range. */
    public Range intersection(Range other) {
        if (lower < other.upper && other.lower < upper)
            return new Range(Math.max(lower, other.lower), Math.min(upper, other.upper), reversed);
        return null;
    }

    /** Like {@link #intersection}, but ranges that only touch give an empty range instead of null. */
    public Range intersectionWithTouch(Range other) {
        if (lower <= other.upper && other.lower <= upper)
            return new Range(Math.max(lower, other.lower), Math.min(upper, other.upper), reversed);
        return null;
    }

    /** Shifts both boundaries by offset. */
    public Range move(int offset) {
        return new Range(lower + offset, upper + offset, reversed);
    }

    /** Widens the range by offset on both sides. */
    public Range expand(int offset) {
        return new Range(lower - offset, upper + offset, reversed);
    }

    /** Adds lowerOffset to lower and upperOffset to upper. */
    public Range offset(int lowerOffset, int upperOffset) {
        return new Range(lower + lowerOffset, upper + upperOffset, reversed);
    }

    /** Smallest range covering both; keeps the direction of this range. */
    public Range merge(Range other) {
        return new Range(Math.min(lower, other.lower), Math.max(upper, other.upper), reversed);
    }

    /** Copy with another lower boundary. */
    public Range setLower(int lower) {
        return new Range(lower, upper, reversed);
    }

    /** Copy with another upper boundary. */
    public Range setUpper(int upper) {
        return new Range(lower, upper, reversed);
    }

    /**
     * Converts relativeRange, given in positions counted from the start of this range in its
     * reading order, to absolute positions. For example, [5, 15) within [10, 50) is [15, 25).
     */
    public Range getAbsoluteRangeFor(Range relativeRange) {
        if (reversed)
            return new Range(upper - relativeRange.upper, upper - relativeRange.lower, !relativeRange.reversed);
        return new Range(lower + relativeRange.lower, lower + relativeRange.upper, relativeRange.reversed);
    }

    /** [offset, offset + length). */
    public static Range createFromOffsetAndLength(int offset, int length) {
        return new Range(offset, offset + length);
    }

    /** [0, length). */
    public static Range naturalRange(int length) {
        return new Range(0, length);
    }

    /** [point + leftOffset, point + rightOffset). */
    public static Range createFromAroundPoint(int point, int leftOffset, int rightOffset) {
        return new Range(point + leftOffset, point + rightOffset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Range)) return false;
        Range r = (Range) o;
        return lower == r.lower && upper == r.upper && reversed == r.reversed;
    }

    @Override
    public int hashCode() {
        return (lower * 31 + upper) * 31 + (reversed ? 1 : 0);
    }

    @Override
    public String toString() {
        return getFrom() + "->" + getTo();
    }
}
