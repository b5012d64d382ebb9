/*
 * Lists the allowed digest sizes in whole bytes, from 5 to 30, and maps a byte count back to its
 * constant.
 */
package com.valrevo.hash

enum class HashLength(val bytes: Int) {
    Bits40(40 / 8),
    Bits80(80 / 8),
    Bits120(120 / 8),
    Bits160(160 / 8),
    Bits200(200 / 8),
    Bits240(240 / 8);

    companion object {
        /**
         * For example, 20 gives Bits160, while 16 matches no constant and throws
         * IllegalArgumentException.
         */
        fun fromNumberOfBytes(bytes: Int): HashLength = when (bytes) {
            Bits40.bytes -> Bits40
            Bits80.bytes -> Bits80
            Bits120.bytes -> Bits120
            Bits160.bytes -> Bits160
            Bits200.bytes -> Bits200
            Bits240.bytes -> Bits240
            else -> throw IllegalArgumentException("Uncommon hash length: $bytes")
        }
    }
}
