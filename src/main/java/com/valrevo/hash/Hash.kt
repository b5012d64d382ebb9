package com.valrevo.hash

import java.security.MessageDigest

/** A digest cut to a [HashLength]; ordered by its bytes (unsigned), so lists of hashes can be sorted. */
class Hash(val bytes: ByteArray) : Comparable<Hash> {
    val length: HashLength get() = HashLength.fromNumberOfBytes(bytes.size)

    override fun compareTo(other: Hash): Int = java.util.Arrays.compareUnsigned(bytes, other.bytes)

    override fun equals(other: Any?): Boolean = other is Hash && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        @JvmField
        val DEFAULT_LENGTH = HashLength.Bits160

        /** The digest of [md] (which is reset), cut to its first [length] bytes. */
        @JvmStatic
        fun hDigest(md: MessageDigest, length: HashLength): Hash = Hash(md.digest().copyOf(length.bytes))
    }
}
