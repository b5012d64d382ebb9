package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.container.MicRecord

/** The records of one group (equal grouping-tag [key]), given out in their input order (a [GroupedPorts.Group]). */
class GroupOutputPort(
    private val key: List<Rank>,
    records: List<MicRecord>
) : OutputPort<MicRecord> by GroupedPorts.Group(key, records) {
    fun key(): List<Rank> = key
}
