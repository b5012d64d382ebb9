package com.fentatro.search

import java.io.InputStream
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/** A compression of temporary record files; [id] is written as the first byte of a file. */
interface BlockCompressor {
    val id: Int

    fun wrap(output: OutputStream): OutputStream

    fun unwrap(input: InputStream): InputStream
}

object BlockCompressors {
    /** No compression. */
    @JvmField
    val NONE: BlockCompressor = object : BlockCompressor {
        override val id: Int = 0
        override fun wrap(output: OutputStream): OutputStream = output
        override fun unwrap(input: InputStream): InputStream = input
    }

    /** Deflate at its fastest level. */
    @JvmField
    val FAST_DEFLATE: BlockCompressor = object : BlockCompressor {
        override val id: Int = 1
        override fun wrap(output: OutputStream): OutputStream =
            DeflaterOutputStream(output, Deflater(Deflater.BEST_SPEED), 1 shl 16)

        override fun unwrap(input: InputStream): InputStream = InflaterInputStream(input, java.util.zip.Inflater(), 1 shl 16)
    }

    @JvmStatic
    fun defaultCompressor(): BlockCompressor = FAST_DEFLATE

    /** The compressor a file starting with [id] was written with. */
    @JvmStatic
    fun byId(id: Int): BlockCompressor = when (id) {
        NONE.id -> NONE
        FAST_DEFLATE.id -> FAST_DEFLATE
        else -> throw IllegalStateException("Unknown compression of a temporary file: $id")
    }
}
