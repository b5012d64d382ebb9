package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Set of nucleotide sequences (e.g. a barcode whitelist) with exact-membership lookup.
 *
 * Binary form (see [serialize] / [read]): a gzip stream holding the sequence count (int), then for
 * each sequence, in sorted order, its length (int) followed by its letter codes, one byte each.
 */
class SequenceMatcher : Iterable<NucleotideSequence> {
    private val sequences = HashSet<NucleotideSequence>()

    /** Number of distinct sequences. */
    val size: Int get() = sequences.size

    /** Adds the sequence; adding one already present changes nothing. */
    fun add(sequence: NucleotideSequence) {
        sequences += sequence
    }

    operator fun plusAssign(sequence: NucleotideSequence) = add(sequence)

    /** True if the set holds exactly this sequence. */
    fun matches(sequence: NucleotideSequence): Boolean = sequence in sequences

    override fun iterator(): Iterator<NucleotideSequence> = sequences.iterator()

    /** Binary form of the set, read back by [read]. */
    fun serialize(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(bytes)).use { out ->
            out.writeInt(sequences.size)
            for (sequence in sequences.sorted()) {
                out.writeInt(sequence.size())
                out.write(sequence.asArray())
            }
        }
        return bytes.toByteArray()
    }

    /** Same as [serialize]. */
    fun toBytes(): ByteArray = serialize()

    companion object {
        /**
         * Reads a set written by [serialize]. Throws IOException if the stream is not in that form
         * or ends early; the stream is not closed.
         */
        @JvmStatic
        fun read(stream: InputStream): SequenceMatcher {
            val input = DataInputStream(GZIPInputStream(stream))
            val result = SequenceMatcher()
            repeat(input.readInt()) {
                val codes = ByteArray(input.readInt())
                input.readFully(codes)
                result.add(NucleotideSequence(codes))
            }
            return result
        }
    }
}
