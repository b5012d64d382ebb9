package com.fentatro.search

import com.fentatro.core.sequence.SequenceQuality

/** Builds a quality by appending parts and zeroing positions. */
class QualityBuilder {
    private var data = ByteArray(0)

    fun append(quality: SequenceQuality): QualityBuilder {
        data += quality.data
        return this
    }

    /** Sets zero quality at [position]. */
    fun mask(position: Int): QualityBuilder {
        data[position] = 0
        return this
    }

    fun build(): SequenceQuality = SequenceQuality(data.clone(), true)
}
