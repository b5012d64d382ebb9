package com.fentatro.core.sequence

import com.fentatro.search.SequenceAppender

/**
 * Mutable builder of sequences of type [S]; unusable after [createAndDestroy].
 */
interface SequenceBuilder<S : Sequence<S>> : SequenceAppender<S> {
    /** Number of letters appended so far. */
    override fun length(): Int

    override fun ensureCapacity(capacity: Int): SequenceBuilder<S>

    override fun append(sequence: S): SequenceBuilder<S>

    /** Appends one letter code. */
    fun append(code: Byte): SequenceBuilder<S>

    /** Appends raw letter codes. */
    fun append(codes: ByteArray): SequenceBuilder<S>

    override fun createAndDestroy(): S
}
