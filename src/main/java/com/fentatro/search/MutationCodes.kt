package com.fentatro.search

/**
 * Reading and making the int codes of [com.fentatro.core.mutations.Mutations]: position in bits
 * 12..31, type in bits 10..11 (1 insertion, 2 substitution, 3 deletion), the seq1 letter in bits
 * 5..9 and the seq2 letter in bits 0..4.
 */
object MutationCodes {
    const val INSERTION = 1
    const val SUBSTITUTION = 2
    const val DELETION = 3

    @JvmStatic
    fun position(mutation: Int): Int = mutation shr 12

    /** The letter the mutation writes (substitution, insertion); 0 for a deletion. */
    @JvmStatic
    fun code(mutation: Int): Byte = (mutation and 31).toByte()

    /** The letter the mutation replaces or removes (substitution, deletion); 0 for an insertion. */
    @JvmStatic
    fun fromCode(mutation: Int): Byte = ((mutation ushr 5) and 31).toByte()

    /** The change without its position (type and letters): equal for the same change anywhere. */
    @JvmStatic
    fun codeOf(mutation: Int): Int = mutation and 0xFFF

    @JvmStatic
    fun type(mutation: Int): Int = (mutation ushr 10) and 3

    @JvmStatic
    fun isSubstitution(mutation: Int): Boolean = type(mutation) == SUBSTITUTION

    @JvmStatic
    fun isDeletion(mutation: Int): Boolean = type(mutation) == DELETION

    @JvmStatic
    fun isInsertion(mutation: Int): Boolean = type(mutation) == INSERTION

    @JvmStatic
    fun substitution(position: Int, from: Byte, to: Byte): Int = mutation(position, SUBSTITUTION, from, to)

    @JvmStatic
    fun deletion(position: Int, from: Byte): Int = mutation(position, DELETION, from, 0)

    @JvmStatic
    fun insertion(position: Int, to: Byte): Int = mutation(position, INSERTION, 0, to)

    /** The same change at [position]. */
    @JvmStatic
    fun withPosition(mutation: Int, position: Int): Int = (position shl 12) or codeOf(mutation)

    private fun mutation(position: Int, type: Int, from: Byte, to: Byte): Int =
        (position shl 12) or (type shl 10) or (from.toInt() shl 5) or to.toInt()
}

// Same readers as plain functions, as the mutation code of this package calls them.

fun getPosition(mutation: Int): Int = MutationCodes.position(mutation)

fun getFrom(mutation: Int): Byte = MutationCodes.fromCode(mutation)

fun getTo(mutation: Int): Byte = MutationCodes.code(mutation)

fun isSubstitution(mutation: Int): Boolean = MutationCodes.isSubstitution(mutation)

fun isDeletion(mutation: Int): Boolean = MutationCodes.isDeletion(mutation)

fun isInsertion(mutation: Int): Boolean = MutationCodes.isInsertion(mutation)

fun getSubstitutionCode(position: Int, from: Byte, to: Byte): Int = MutationCodes.substitution(position, from, to)
