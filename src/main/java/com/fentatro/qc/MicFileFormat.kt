/*
 * Validates the magic bytes that open and close a .mic container. checkBeginMagic reads a begin
 * marker as long as the V04 one and, for a V03 file, registers the V3 header serializer on the
 * input so later header reads use that layout; checkEndMagic reads the closing marker and requires
 * it to match.
 */
package com.fentatro.qc

import com.fentatro.app.ApplicationException
import com.fentatro.mitool.container.MicHeader
import java.util.Arrays

object MicFileFormat {
    private val versionPrefix = "MIC.V".toByteArray()
    private val beginSuffix = ".BEGIN".toByteArray()
    private val v3BeginMagic = "MIC.V03.BEGIN".toByteArray()
    private val v4BeginMagic = "MIC.V04.BEGIN".toByteArray()
    val currentBeginMagic: ByteArray
        get() = v4BeginMagic
    val endMagicBytes = "MIC.END".toByteArray()
    /**
     * Begin plus end marker lengths, 13 + 7 = 20 bytes.
     */
    private val trailerLength = v4BeginMagic.size + endMagicBytes.size
    fun trailerSize(): Int = trailerLength

    fun checkBeginMagic(dz: MicDataInput) {
        // Checking magic header
        val bMagic = dz.readBytes(v4BeginMagic.size)
        if (bMagic contentEquals v3BeginMagic) {
            dz.serializers.registerSerializer(MicHeader::class.java, MicHeader.SerializerImplV3())
        } else if (!(bMagic contentEquals v4BeginMagic)) {
            // A marker shaped like MIC.V...BEGIN but of another version is reported as
            // unsupported; anything else is malformed.
            if (bMagic.sliceArray(versionPrefix.indices) contentEquals versionPrefix
                && bMagic.sliceArray((bMagic.size - beginSuffix.size) until bMagic.size)
                    .let { it contentEquals beginSuffix }
            ) {
                throw ApplicationException("Unsupported *.mic file version. Please re-generate the input file with the same mitool version.")
            } else {
                throw ApplicationException("Malformed *.mic file, wrong begin magic bytes.")
            }
        }
    }

    fun checkEndMagic(es: MicFile) {
        // use closes the stream even when the check throws.
        val futureMagicPos = es.openInputAt(-endMagicBytes.size.toLong())
        futureMagicPos.use {
            val endMagic = it.readBytes(endMagicBytes.size)
            if (!(endMagic contentEquals endMagicBytes))
                throw ApplicationException("Malformed *.mic file, no end magic bytes. Most probably previous step was interrupted or crashed with an error, " +
                        " and had no chance to complete it's work.")
        }
    }
}
