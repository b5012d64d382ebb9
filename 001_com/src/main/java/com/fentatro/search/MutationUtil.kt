package com.fentatro.search

/** Reading the int codes of [com.fentatro.core.mutations.Mutations]. */
object MutationUtil {
    private const val SUBSTITUTION = 2

    @JvmStatic
    fun isSubstitution(mutation: Int): Boolean = (mutation ushr 10) and 3 == SUBSTITUTION

    /** Position of the mutation in the sequence it applies to. */
    @JvmStatic
    fun position(mutation: Int): Int = mutation shr 12
}
