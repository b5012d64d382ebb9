package com.fentatro.core.merger

/** How two letters read at the same position, with their qualities, become one. */
enum class QualityMergingAlgorithm {
    /**
     * Equal letters keep the letter with the sum of the qualities; different letters give the letter
     * of the higher quality with that (maximal) quality.
     */
    SumMax;

    /** The merged letter of [letter1] ([quality1]) and [letter2] ([quality2]). */
    fun letter(letter1: Byte, quality1: Byte, letter2: Byte, quality2: Byte): Byte = when (this) {
        SumMax -> if (letter1 == letter2 || quality1 >= quality2) letter1 else letter2
    }

    /** The merged quality of the same two letters, capped at [maxQuality]. */
    fun quality(letter1: Byte, quality1: Byte, letter2: Byte, quality2: Byte, maxQuality: Int): Byte = when (this) {
        SumMax -> minOf(if (letter1 == letter2) quality1 + quality2 else maxOf(quality1, quality2).toInt(), maxQuality).toByte()
    }
}
