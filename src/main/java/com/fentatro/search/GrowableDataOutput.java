/*
 * Accumulates DataOutput writes in a byte array that grows on demand, exposing both the array and
 * a ByteBuffer over it as public fields. Every write first calls ensureCapacity, which swaps both
 * fields for a larger copy when too few bytes remain after the position, so the byteBuffer
 * position marks how many bytes are valid. Values use the wrapped buffer's default big-endian
 * order. writeUTF emits the length-prefixed modified UTF-8 that DataInput.readUTF reads.
 */
package com.fentatro.search;

import java.io.DataOutput;
import java.nio.ByteBuffer;

public final class GrowableDataOutput implements DataOutput {
    /**
     * Each growth step multiplies the length by 3/2 and adds minGrowth, adding at most maxGrowth
     * bytes per step.
     */
    private int growthNumerator = 1 + 2;
    private int growthDenominator = 2;
    private int minGrowth = 32;
    private int maxGrowth = 1 << 30;

    /**
     * Growth replaces both fields, so callers must read them again after writing; only bytes
     * before byteBuffer's position hold data.
     */
    public byte[] buffer;
    public ByteBuffer byteBuffer;

    public GrowableDataOutput() {
        this(32);
    }

    public GrowableDataOutput(int initialCapacity) {
        this(new byte[initialCapacity]);
    }

    private GrowableDataOutput(byte[] buffer) {
        if (buffer.length <= 0)
            throw new IllegalArgumentException("buffer must not be empty");
        this.buffer = buffer;
        this.byteBuffer = ByteBuffer.wrap(buffer);
    }

    private void ensureCapacity(int requiredCapacity) {
        int remaining = byteBuffer.capacity() - byteBuffer.position();
        if (requiredCapacity <= remaining)
            return;
        // Worked example: a full 32-byte buffer needing 4 more grows to 32*3/2+32 = 80; long
        // arithmetic keeps large lengths from overflowing int.
        long incSize = (long)buffer.length * growthNumerator / growthDenominator + minGrowth;
        if (incSize - buffer.length > maxGrowth)
            incSize = (long)buffer.length + maxGrowth;
        // A single large write still fits: a full 32-byte buffer needing 100 more grows to 132
        // instead of 80.
        if (incSize - buffer.length < requiredCapacity)
            incSize = (long)buffer.length + requiredCapacity;
        byte[] newBuffer = new byte[(int)Math.min(incSize, Integer.MAX_VALUE - 8)];
        int position = byteBuffer.position();
        // Only bytes up to the position are copied, and the position is restored on the new
        // wrapper so later writes append after them.
        System.arraycopy(buffer, 0, newBuffer, 0, position);
        buffer = newBuffer;
        byteBuffer = ByteBuffer.wrap(newBuffer, 0, newBuffer.length);
        byteBuffer.position(position);
    }

    @Override
    public final void write(int b) {
        ensureCapacity(1);
        byteBuffer.put((byte) b);
    }

    @Override
    public final void write(byte[] b) {
        ensureCapacity(b.length);
        byteBuffer.put(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        ensureCapacity(len);
        byteBuffer.put(b, off, len);
    }

    @Override
    public final void writeBoolean(boolean v) {
        ensureCapacity(1);
        byteBuffer.put((byte)(v ? 1 : 0));
    }

    @Override
    public final void writeByte(int v) {
        ensureCapacity(1);
        byteBuffer.put((byte)v);
    }

    @Override
    public final void writeShort(int v) {
        ensureCapacity(2);
        byteBuffer.putShort((short)v);
    }

    @Override
    public final void writeChar(int v) {
        ensureCapacity(2);
        byteBuffer.putChar((char) v);
    }

    @Override
    public final void writeInt(int v) {
        ensureCapacity(4);
        byteBuffer.putInt(v);
    }

    @Override
    public final void writeLong(long v) {
        ensureCapacity(8);
        byteBuffer.putLong(v);
    }

    @Override
    public final void writeFloat(float v) {
        ensureCapacity(4);
        byteBuffer.putFloat(v);
    }

    @Override
    public final void writeDouble(double v) {
        ensureCapacity(8);
        byteBuffer.putDouble(v);
    }

    @Override
    public final void writeBytes(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void writeChars(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void writeUTF(String str) {
        int strlen = str.length();
        int utflen = 0;
        int c;

        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            // A zero char falls outside 1..0x7F and costs two bytes, as modified UTF-8 requires;
            // chars above 0x7FF cost three, and each surrogate is counted and encoded on its own.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // The length prefix is an unsigned 16-bit value, so encodings longer than 65535 bytes are
        // rejected.
        if (utflen > 65535)
            throw new RuntimeException();

        // The prefix is written first, then room is reserved for the whole body so the loops below
        // can put without further checks.
        writeShort((utflen));
        ensureCapacity(utflen);

        int i = 0;
        // Leading ASCII chars are copied one byte each; the first other char hands off to the
        // general loop at the same index.
        for (i=0; i<strlen; i++) {
            c = str.charAt(i);
            if (!((c >= 0x0001) && (c <= 0x007F))) break;
            byteBuffer.put((byte) c);
        }

        for (; i < strlen; i++){
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                byteBuffer.put((byte) c);
            } else if (c > 0x07FF) {
                // Three-byte form 1110xxxx 10xxxxxx 10xxxxxx: e.g. U+20AC gives E2 82 AC.
                byteBuffer.put((byte) (0xE0 | ((c >> 12) & 0x0F)));
                byteBuffer.put((byte) (0x80 | ((c >>  6) & 0x3F)));
                byteBuffer.put((byte) (0x80 | ((c >>  0) & 0x3F)));
            } else {
                // Two-byte form 110xxxxx 10xxxxxx, which also covers the zero char: 0 gives C0 80.
                byteBuffer.put((byte) (0xC0 | ((c >>  6) & 0x1F)));
                byteBuffer.put((byte) (0x80 | ((c >>  0) & 0x3F)));
            }
        }
    }
}
