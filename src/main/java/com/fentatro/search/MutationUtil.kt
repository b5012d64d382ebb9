package com.fentatro.search

/** Reading the int codes of [com.fentatro.core.mutations.Mutations]. */
object MutationUtil {
    @JvmStatic
    fun isSubstitution(mutation: Int): Boolean = MutationCodes.isSubstitution(mutation)

    /** Position of the mutation in the sequence it applies to. */
    @JvmStatic
    fun position(mutation: Int): Int = MutationCodes.position(mutation)
}
