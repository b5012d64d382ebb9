package com.fentatro.core.sequence

import com.fentatro.core.Range
import com.fentatro.search.SequenceData
import kotlin.math.pow

/**
 * Phred quality values of the positions of a read; its text form is Phred+33.
 */
class SequenceQuality(data: ByteArray, unsafe: Boolean) : SequenceData {
    /** The values; not to be modified. */
    @JvmField
    val data: ByteArray = if (unsafe) data else data.clone()

    /** Copies [data]. */
    constructor(data: ByteArray) : this(data, false)

    /** Parses Phred+33 text, e.g. "I" is 40. */
    constructor(phred33: String) : this(ByteArray(phred33.length) { (phred33[it].code - PHRED_OFFSET).toByte() }, true)

    override fun size(): Int = data.size

    fun value(position: Int): Byte = data[position]

    /** Smallest value in [from, to), or 0 for an empty range. */
    fun minValue(from: Int, to: Int): Byte {
        if (from >= to) return 0
        var min = data[from]
        for (i in from + 1 until to) if (data[i] < min) min = data[i]
        return min
    }

    fun minValue(): Byte = minValue(0, data.size)

    /** Mean value in [from, to) rounded down, or 0 for an empty range. */
    fun meanValue(from: Int, to: Int): Byte {
        if (from >= to) return 0
        var sum = 0
        for (i in from until to) sum += data[i]
        return (sum / (to - from)).toByte()
    }

    fun meanValue(): Byte = meanValue(0, data.size)

    fun sum(): Int = data.sum()

    fun getRange(range: Range): SequenceQuality {
        val sub = getRange(range.lower, range.upper)
        return if (range.isReverse) sub.reverse() else sub
    }

    fun getRange(from: Int, to: Int): SequenceQuality = SequenceQuality(data.copyOfRange(from, to), true)

    /** Values in reverse order. */
    fun reverse(): SequenceQuality = SequenceQuality(data.reversedArray(), true)

    fun concatenate(other: SequenceQuality): SequenceQuality = SequenceQuality(data + other.data, true)

    override fun equals(other: Any?): Boolean = other is SequenceQuality && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = String(CharArray(data.size) { (data[it] + PHRED_OFFSET).toChar() })

    companion object {
        private const val PHRED_OFFSET = 33

        /**
         * Error probability of the highest quality that Phred conversions produce (58);
         * smaller probabilities map to that quality.
         */
        @JvmField
        val MIN_ERROR_PROBABILITY: Double = 10.0.pow(-5.8)

        /** [length] positions of [value]. */
        @JvmStatic
        fun getUniformQuality(value: Byte, length: Int): SequenceQuality =
            SequenceQuality(ByteArray(length) { value }, true)

        /** 10^(-value/10): 0.001 for 30. */
        @JvmStatic
        fun probabilityOfErrorFor(value: Byte): Double = 10.0.pow(-value / 10.0)
    }
}
