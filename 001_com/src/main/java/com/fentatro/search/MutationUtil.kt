package com.fentatro.search

import com.fentatro.core.sequence.SequenceQuality

/** Reading the int codes of [com.fentatro.core.mutations.Mutations]. */
object MutationUtil {
    private const val SUBSTITUTION = 2

    @JvmStatic
    fun isSubstitution(mutation: Int): Boolean = (mutation ushr 10) and 3 == SUBSTITUTION

    /** Position of the mutation in the sequence it applies to. */
    @JvmStatic
    fun position(mutation: Int): Int = mutation shr 12

    /**
     * The quality at the position of [mutation]; an insertion after the last position takes the
     * last one.
     */
    @JvmStatic
    fun qualityAt(quality: SequenceQuality, mutation: Int): Byte =
        quality.value(minOf(position(mutation), quality.size() - 1))
}
