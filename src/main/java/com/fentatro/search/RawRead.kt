/*
 * Holds one read with its sequence and quality, a second SequenceQuality, a read number and a
 * paired flag, with text output and value equality over all four fields.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.SequenceQuality

class RawRead internal constructor(
    @JvmField val read: NSequenceWithQuality,
    @JvmField val qualities: SequenceQuality,
    @JvmField val number: Long
) {
    /**
     * Mutable and true by default; since it takes part in equals and hashCode, changing it while
     * the read sits in a hash set or map breaks lookups.
     */
    @JvmField
    var paired = true
    override fun toString(): String {
        // Tab-separated: number, sequence, read quality, second quality, then P when paired or S
        // otherwise.
        return "" + number + '\t' + read.sequence + '\t' + read.quality.toString() + '\t' + qualities.toString() + '\t' + (if (paired) "P" else "S")
    }

    override fun hashCode(): Int {
        var result = read.hashCode()
        result = 31 * result + qualities.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + if (paired) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RawRead) return false
        if (read != other.read) return false
        if (qualities != other.qualities) return false
        if (number != other.number) return false
        if (paired != other.paired) return false
        return true
    }
}
