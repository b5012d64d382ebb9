package com.fentatro.core.sequence

/**
 * [SequenceBuilder] collecting letter codes in a growing array; [create] wraps the final array
 * without copying it.
 */
abstract class ArraySequenceBuilder<S : Sequence<S>> : SequenceBuilder<S> {
    private var codes = ByteArray(16)
    private var size = 0

    /** Makes a sequence that owns [codes]. */
    protected abstract fun create(codes: ByteArray): S

    override fun length(): Int = size

    override fun ensureCapacity(capacity: Int): SequenceBuilder<S> {
        if (codes.size < capacity) codes = codes.copyOf(capacity)
        return this
    }

    private fun grow(extra: Int) {
        if (size + extra > codes.size) codes = codes.copyOf(maxOf(size + extra, codes.size * 2))
    }

    override fun append(code: Byte): SequenceBuilder<S> {
        grow(1)
        codes[size++] = code
        return this
    }

    override fun append(codes: ByteArray): SequenceBuilder<S> {
        grow(codes.size)
        codes.copyInto(this.codes, size)
        size += codes.size
        return this
    }

    override fun append(sequence: S): SequenceBuilder<S> {
        grow(sequence.size())
        for (i in 0 until sequence.size()) codes[size++] = sequence.codeAt(i)
        return this
    }

    override fun createAndDestroy(): S {
        val result = create(if (codes.size == size) codes else codes.copyOf(size))
        codes = ByteArray(0)
        size = 0
        return result
    }
}
