package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.container.MicRecord

/**
 * Groups runs of consecutive records with equal [key]s (the input must have them together, e.g.
 * sorted by the grouping tags). Each group is read whole before it is given out.
 */
fun OutputPort<MicRecord>.map(key: (MicRecord) -> List<Rank>): OutputPort<GroupOutputPort> {
    val source = this
    return object : OutputPort<GroupOutputPort> {
        private var next: MicRecord? = null
        private var started = false

        @Synchronized
        override fun take(): GroupOutputPort? {
            if (!started) {
                next = source.take()
                started = true
            }
            val first = next ?: return null
            val groupKey = key(first)
            val records = mutableListOf(first)
            while (true) {
                val record = source.take()
                if (record == null || key(record) != groupKey) {
                    next = record
                    break
                }
                records += record
            }
            return GroupOutputPort(groupKey, records)
        }

        override fun close() = source.close()
    }
}
