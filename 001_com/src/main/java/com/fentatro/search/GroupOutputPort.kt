package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.container.MicRecord

/** The records of one group (equal grouping-tag [key]), given out in their input order. */
class GroupOutputPort(
    private val key: List<Rank>,
    records: List<MicRecord>
) : OutputPort<MicRecord> {
    private val iterator = records.iterator()

    fun key(): List<Rank> = key

    @Synchronized
    override fun take(): MicRecord? = if (iterator.hasNext()) iterator.next() else null

    override fun close() {}
}
