/*
 * Holds the byte markers for *.rvar files, with matching checks: the begin check compares bytes at
 * the current stream position, and the end check compares the file's last bytes. Each check throws
 * ApplicationException on mismatch.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException

object RvarFileMarkers {
    @JvmStatic
    val beginMagic = "RVAR.V01.BEGIN".toByteArray()
    @JvmStatic
    val endMagic = "RVAR.END".toByteArray()
    @JvmStatic
    val headerSize = beginMagic.size + 32 + endMagic.size

    @JvmStatic
    fun MicDataInput.checkBeginMagic() {
        if (!readBytes(beginMagic.size).contentEquals(beginMagic)) {
            throw ApplicationException("Malformed *.rvar file, wrong begin magic bytes.")
        }
    }

    @JvmStatic
    fun MicFileAccessor.checkEndMagic() {
        openInputAt(-endMagic.size.toLong()).use { input ->
            if (!input.readBytes(endMagic.size).contentEquals(endMagic)) {
                throw ApplicationException(
                    "Malformed *.rvar file, no end magic bytes. Most probably " +
                            "the previous step was interrupted and had no chance to finish."
                )
            }
        }
    }
}
