package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality

/** Builds an [NSequenceWithQuality] by appending pieces (letters with their qualities). */
class SequenceBuilder2 {
    private var codes = ByteArray(16)
    private var qualities = ByteArray(16)
    private var size = 0

    fun ensureCapacity(capacity: Int): SequenceBuilder2 {
        if (capacity > codes.size) {
            codes = codes.copyOf(capacity)
            qualities = qualities.copyOf(capacity)
        }
        return this
    }

    fun append(value: NSequenceWithQuality): SequenceBuilder2 {
        if (size + value.size() > codes.size)
            ensureCapacity(maxOf(size + value.size(), codes.size * 2))
        for (i in 0 until value.size()) {
            codes[size + i] = value.sequence.codeAt(i)
            qualities[size + i] = value.quality.value(i)
        }
        size += value.size()
        return this
    }

    fun build(): NSequenceWithQuality = NSequenceWithQuality(
        NucleotideSequence(codes.copyOf(size)),
        SequenceQuality(qualities.copyOf(size), true)
    )
}
