/*
 * Holds the byte markers that frame a *.raln file, with checks that throw ApplicationException on
 * mismatch: the begin check reads at the stream's current position, and the end check reads the
 * file's last bytes through the accessor.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException

object RalnFileMarkers {
    @JvmStatic
    val beginMagic = "RALN.V01.BEGIN".toByteArray()
    @JvmStatic
    val endMagic = "RALN.END".toByteArray()
    @JvmStatic
    val magicLength = beginMagic.size + endMagic.size

    @JvmStatic
    fun MicDataInput.checkBeginMagic() {
        if (!readBytes(beginMagic.size).contentEquals(beginMagic)) {
            throw ApplicationException("Malformed *.raln file, wrong begin magic bytes.")
        }
    }

    @JvmStatic
    fun MicFileAccessor.checkEndMagic() {
        openInputAt(-endMagic.size.toLong()).use { input ->
            if (!input.readBytes(endMagic.size).contentEquals(endMagic)) {
                throw ApplicationException(
                    "Malformed *.raln file, no end magic bytes. Most probably " +
                            "the previous step was interrupted and had no chance to finish."
                )
            }
        }
    }
}
