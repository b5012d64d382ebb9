/*
 * Encodes bytes as lowercase hex with two digits per byte, so byte -1 becomes ff.
 */
package com.fentatro.search

fun toHex(bytes: ByteArray): String {
    return bytes.joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
}
