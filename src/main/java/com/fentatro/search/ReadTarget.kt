package com.fentatro.search

import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality

/**
 * The reads of a tuple put on one strand for alignment: [target] i is read [readIndices] i of the
 * tuple, reverse-complemented where [reverseComplemented] says so.
 */
class ReadTarget(
    val readIndices: IntArray,
    val reverseComplemented: BooleanArray,
    val target: Array<NSequenceWithQuality>
) {
    /** The same as [target]. */
    val sequences: Array<NSequenceWithQuality> get() = target

    companion object {
        /** The target made of the given (read index, reverse-complemented) pairs of [tuple]. */
        fun of(tuple: NSQTuple, vararg reads: Pair<Int, Boolean>) = ReadTarget(
            IntArray(reads.size) { reads[it].first },
            BooleanArray(reads.size) { reads[it].second },
            Array(reads.size) { i ->
                val read = tuple[reads[i].first]
                if (reads[i].second) read.reverseComplement else read
            }
        )
    }
}
