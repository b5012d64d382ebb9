package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/** A record made of several reads (R1, R2, ...), read by position. */
interface MultiRead {
    fun readCount(): Int

    /** The read at position [i], 0-based. */
    fun read(i: Int): Read

    /** One read of the record. */
    interface Read {
        fun sequence(): NSequenceWithQuality
    }
}
