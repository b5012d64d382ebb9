package com.fentatro.search

import com.fentatro.core.sequence.AminoAcidSequence
import java.security.MessageDigest

/**
 * Key of an amino-acid sequence: the first 16 hex digits of the SHA-256 of its letters. Equal
 * sequences get equal keys in every run, so aa variant keys and known aa keys can be matched.
 */
object AaKeyHasher {
    @JvmStatic
    fun hash(sequence: AminoAcidSequence): String = hashText(sequence.toString())

    /** The same 16-hex-digit digest of any text (used for nucleotide variant keys). */
    @JvmStatic
    fun hashText(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.US_ASCII))
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
