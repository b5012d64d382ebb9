/*
 * Trims each read of a record by quality: mapWithIndex applies the lambda to every read with its
 * index, calculateTrimRange picks the range to keep, and the optional listener learns each read's
 * index, original length, range and whether it changed. A null range turns the read into EMPTY,
 * and a full range returns the read unchanged.
 */
package com.fentatro.qc

import cc.redberry.pipe.Processor
import cc.redberry.primitives.Filter
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.quality.QualityTrimmerParameters
import com.fentatro.core.sequence.quality.ReadTrimmerListener

class QualityTrimmingProcessor<T>(
    private val trimmingParameters: QualityTrimmerParameters,
    private val listener: ReadTrimmerListener?,
    private val mapWithIndex: (T, (Int, NSequenceWithQuality) -> NSequenceWithQuality) -> T
) : Processor<T, T> {
    override fun process(input: T): T = mapWithIndex(input) { index, record ->
        val range = QualityTrimmer.calculateTrimRange(record.quality, trimmingParameters)
        listener?.onSequence(index, record.size(), range,
            range == null || range.lower != 0 || range.upper != record.size())
        when {
            range == null -> NSequenceWithQuality.EMPTY
            range.lower == 0 && range.upper == record.size() -> record
            else -> record.getRange(range)
        }
    }

    companion object {
        /**
         * True when at least one read of the record is non-empty.
         */
        private val filter = Filter<RawRecord> { record ->
            for (i in 0 until record.numberOfReads()) {
                if (record.getRead(i).sequence().size() != 0)
                    return@Filter true
            }
            return@Filter false
        }
    }
}
