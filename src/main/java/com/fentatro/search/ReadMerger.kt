package com.fentatro.search

import com.fentatro.core.PairedEndReadsLayout
import com.fentatro.core.merger.MergerParameters
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality

/**
 * Merges the two reads of a tuple by the longest overlap of R1's end with R2's start (R2 first
 * reverse-complemented for the Opposite layout) that has the minimal identity.
 */
class ReadMerger(private val parameters: MergerParameters) {
    /** The merge of a tuple; unsuccessful (an empty [overlappedSequence]) when the reads do not overlap. */
    class Result(
        private val successful: Boolean,
        val overlappedSequence: NSequenceWithQuality,
        /** Whether R2 was reverse-complemented. */
        val reversed: Boolean,
        /** Where R2 starts in R1. */
        val offset: Int,
        val mismatches: Int
    ) {
        fun isSuccessful() = successful
    }

    fun merge(tuple: NSQTuple): Result {
        require(tuple.size() == 2) { "Expected 2 reads, got ${tuple.size()}" }
        val reversed = parameters.partsLayout == PairedEndReadsLayout.Opposite
        val r1 = tuple[0]
        val r2 = if (reversed) tuple[1].reverseComplement else tuple[1]
        for (overlap in minOf(r1.size(), r2.size(), parameters.maxOverlap) downTo parameters.minimalOverlap) {
            val offset = r1.size() - overlap
            val mismatches = countMismatches(r1.sequence, r2.sequence, offset, overlap)
            if ((overlap - mismatches).toDouble() / overlap >= parameters.minimalIdentity)
                return Result(true, mergeReads(parameters, r1, r2, offset), reversed, offset, mismatches)
        }
        return Result(false, NSequenceWithQuality.EMPTY, reversed, -1, -1)
    }

    companion object {
        /** Mismatches of `first[offset, offset + length)` against the start of [second]. */
        internal fun countMismatches(first: NucleotideSequence, second: NucleotideSequence, offset: Int, length: Int): Int {
            var mismatches = 0
            for (i in 0 until length)
                if (first.codeAt(offset + i) != second.codeAt(i)) mismatches++
            return mismatches
        }

        /** [r1] and [r2] as one read, [r2] starting at [offset] of [r1] (0 <= offset <= r1 size). */
        internal fun mergeReads(parameters: MergerParameters, r1: NSequenceWithQuality, r2: NSequenceWithQuality, offset: Int): NSequenceWithQuality {
            val size = maxOf(r1.size(), offset + r2.size())
            val letters = ByteArray(size)
            val qualities = ByteArray(size)
            for (i in 0 until size) {
                val in1 = i < r1.size()
                val in2 = i >= offset && i - offset < r2.size()
                if (in1 && in2) {
                    val l1 = r1.sequence.codeAt(i)
                    val q1 = r1.quality.value(i)
                    val l2 = r2.sequence.codeAt(i - offset)
                    val q2 = r2.quality.value(i - offset)
                    letters[i] = parameters.qualityMergingAlgorithm.letter(l1, q1, l2, q2)
                    qualities[i] = parameters.qualityMergingAlgorithm.quality(l1, q1, l2, q2, parameters.maxQuality)
                } else if (in1) {
                    letters[i] = r1.sequence.codeAt(i)
                    qualities[i] = r1.quality.value(i)
                } else {
                    letters[i] = r2.sequence.codeAt(i - offset)
                    qualities[i] = r2.quality.value(i - offset)
                }
            }
            return NSequenceWithQuality(NucleotideSequence(letters), SequenceQuality(qualities))
        }
    }
}
