/*
 * Wraps a raw record, computing its sequence with quality and that sequence's length as a Long
 * once, at construction.
 */
package com.fentatro.qc

data class MiExprRecord(val record: RawRecord2) {
    val sequence = record.sequenceWithQuality()
    val length = sequence.size().toLong()
}
