/*
 * Trims each read of a record by quality and returns the record rebuilt from the trimmed reads.
 * process hands mapWithIndex a function that gets the range to keep from
 * QualityTrimmer.findBestRange, reports it to the optional listener and cuts the read. The
 * companion filter passes only records that still have a read with bases.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import cc.redberry.primitives.Filter
import com.fentatro.core.Range
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.quality.QualityTrimmerParameters
import com.fentatro.core.sequence.quality.ReadTrimmerListener

class ReadTrimmingProcessor<T : Any>(
    private val trimmingParameters: QualityTrimmerParameters,
    private val listener: ReadTrimmerListener?,
    private val weightSupplier: (T) -> Double,
    private val mapWithIndex: (T, (NSequenceWithQuality) -> NSequenceWithQuality) -> T
) : Processor<T, T> {
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun process(input: T): T {
        // Numbers the reads of one record in the order mapWithIndex calls the lambda, starting
        // again at zero on each process call.
        var counter = 0
        return mapWithIndex(input) { seq ->
            val result: Range? = QualityTrimmer.findBestRange(seq.quality, trimmingParameters)
            // The flag is true when the read changes. For a 100-base read, [0,100) gives false,
            // while [5,90) or null give true.
            listener?.onSequence(
                counter++, seq.size(), result,
                result == null || 0 != result.getLower() || seq.size() != result.getUpper(),
                weightSupplier(input)
            )
            when {
                // When no range is found, the read is replaced by an empty one rather than kept.
                result == null -> NSequenceWithQuality.EMPTY
                0 == result.getLower() && seq.size() == result.getUpper() -> seq
                else -> seq.getRange(result)
            }
        }
    }

    companion object {
        // Accepts a record if at least one of its reads is not empty
        val hasNonEmptyReadsFilter = object : Filter<MultiRead> {
            override fun accept(read: MultiRead): Boolean {
                for (i in 0 until read.readCount()) {
                    if (read.read(i).sequence().size() != 0)
                        return true
                }
                // A record with zero reads is rejected.
                return false
            }
        }
    }
}
