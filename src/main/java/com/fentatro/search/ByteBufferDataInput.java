/*
 * Reads DataInput primitives straight from a ByteBuffer, advancing the buffer's own position with
 * each call. Each getter delegates to the matching relative ByteBuffer get, so values follow the
 * buffer's byte order, and reading past the limit raises BufferUnderflowException rather than
 * EOFException. readUTF reuses DataInputStream's modified UTF-8 decoder, which calls back into
 * readUnsignedShort and readFully here.
 */
package com.fentatro.search;

import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

/**
 * DataInput interface implementation for Java NIO ByteBuffer
 */
public final class ByteBufferDataInput implements DataInput {
    /**
     * The caller's buffer is stored directly, so every read moves a position the caller also sees.
     */
    private ByteBuffer buffer;

    public ByteBufferDataInput(ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
    }

    @Override
    public final void readFully(byte[] b) {
        buffer.get(b);
    }

    @Override
    public final void readFully(byte[] b, int off, int len) {
        buffer.get(b, off, len);
    }

    @Override
    public final int skipBytes(int n) {
        // Always reports n skipped; a target past the limit makes position throw instead of
        // skipping fewer bytes.
        buffer.position(buffer.position() + n);
        return n;
    }

    @Override
    public final boolean readBoolean() {
        byte rv = buffer.get();
        // Only 0 and 1 are accepted, matching what GrowableDataOutput.writeBoolean writes; any
        // other byte throws.
        if (rv != 0 && rv != 1)
            throw new RuntimeException();
        return rv == 1;
    }

    @Override
    public final byte readByte() {
        return buffer.get();
    }

    @Override
    public final int readUnsignedByte() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final short readShort() {
        return buffer.getShort();
    }

    @Override
    public final int readUnsignedShort() {
        // Masking drops sign extension, e.g. a stored 0xFFFF read as -1 becomes 65535; readUTF's
        // length prefix depends on this.
        return 0xFFFF & readShort();
    }

    @Override
    public final char readChar() {
        return buffer.getChar();
    }

    @Override
    public final int readInt() {
        return buffer.getInt();
    }

    @Override
    public final long readLong() {
        return buffer.getLong();
    }

    @Override
    public final float readFloat() {
        return buffer.getFloat();
    }

    @Override
    public final double readDouble() {
        return buffer.getDouble();
    }

    @Override
    public final String readLine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String readUTF() {
        try {
            return DataInputStream.readUTF(this);
        } catch (Throwable t) {
            // Rethrows the IOException that readUTF can raise without wrapping it, since this
            // override declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
            throws T { throw (T) t; }
}
