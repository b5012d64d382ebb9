package com.fentatro.mitool.container

import com.fentatro.app.ApplicationException
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicFileAccessor

/**
 * Markers of the *.mic layout: begin magic, header, record blocks, footer, then a trailer of two
 * longs (footer position, record count) and the end magic.
 */
object Mic {
    private val versionPrefix = "MIC.V".toByteArray()
    private val beginSuffix = ".BEGIN".toByteArray()

    /** Files with this magic hold a [MicHeaderOldVersion] and [MicRecordOldVersion] records. */
    private val oldHeaderBeginMagic = "MIC.V05.BEGIN".toByteArray()

    /** Begin magic of the files written now. */
    @JvmStatic
    val beginMagic = "MIC.V06.BEGIN".toByteArray()

    @JvmStatic
    val endMagic = "MIC.END".toByteArray()

    /** Begin magic plus the trailer (two longs and the end magic): nothing shorter can be read. */
    @JvmStatic
    val minSize = beginMagic.size + 8 * 2 + endMagic.size

    /** Ways in which a file of an earlier version is read differently. */
    enum class OldBehavior {
        /** The header is a [MicHeaderOldVersion] and records are [MicRecordOldVersion]. */
        OLD_HEADER
    }

    /**
     * Reads the begin magic from input and returns the old behaviors its version needs (none for
     * the current version). Throws ApplicationException for another version or for no magic.
     */
    @JvmStatic
    fun oldBehaviorsOf(input: MicDataInput): Set<OldBehavior> {
        val magic = input.readBytes(beginMagic.size)
        return when {
            magic.contentEquals(beginMagic) -> emptySet()
            magic.contentEquals(oldHeaderBeginMagic) -> setOf(OldBehavior.OLD_HEADER)
            magic.copyOfRange(0, versionPrefix.size).contentEquals(versionPrefix) &&
                    magic.copyOfRange(magic.size - beginSuffix.size, magic.size).contentEquals(beginSuffix) ->
                throw ApplicationException("Unsupported *.mic file version. Please re-generate the input file with the same mitool version.")
            else -> throw ApplicationException("Malformed *.mic file, wrong begin magic bytes.")
        }
    }

    /** Throws ApplicationException when the file does not end with [endMagic] (an unfinished file). */
    @JvmStatic
    fun checkEndMagic(accessor: MicFileAccessor) {
        accessor.openInputAt(-endMagic.size.toLong()).use { input ->
            if (!input.readBytes(endMagic.size).contentEquals(endMagic))
                throw ApplicationException("Malformed *.mic file, no end magic bytes. Most probably the previous step " +
                        "was interrupted or crashed with an error, and had no chance to complete its work.")
        }
    }
}
