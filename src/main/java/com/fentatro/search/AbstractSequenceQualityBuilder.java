package com.fentatro.search;

import java.util.Arrays;

/**
 * Concatenates per-position byte data ({@link SequenceData}) into a growing array. Subclasses say
 * how the bytes are taken from and wrapped into their data type.
 */
public abstract class AbstractSequenceQualityBuilder {
    protected byte[] data;
    protected int size;

    protected AbstractSequenceQualityBuilder() {
        this(new byte[16], 0);
    }

    protected AbstractSequenceQualityBuilder(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    /** The bytes held by a value of the built type. */
    abstract byte[] extractData(SequenceData u);

    /** Wraps the bytes (owned by the result) into a value of the built type. */
    abstract SequenceData createSequence(byte[] byteArray);

    @Override
    public abstract AbstractSequenceQualityBuilder clone();

    public abstract AbstractSequenceQualityBuilder copy();

    /** Appends the bytes of value. */
    public AbstractSequenceQualityBuilder append(SequenceData value) {
        byte[] bytes = extractData(value);
        if (size + bytes.length > data.length)
            data = Arrays.copyOf(data, Math.max(size + bytes.length, data.length * 2));
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
        return this;
    }

    /** The value built so far; the builder is left empty. */
    public SequenceData createAndDestroy() {
        SequenceData result = createSequence(Arrays.copyOf(data, size));
        data = new byte[0];
        size = 0;
        return result;
    }
}
