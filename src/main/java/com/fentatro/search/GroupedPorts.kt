package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.asSequence

/** Splitting a port into groups of consecutive items with equal keys. */
object GroupedPorts {
    /** The items of one group, all with the same [key], given out in their input order. */
    class Group<T : Any, K>(val key: K, val items: List<T>) : OutputPort<T> {
        private val iterator = items.iterator()

        @Synchronized
        override fun take(): T? = if (iterator.hasNext()) iterator.next() else null

        override fun close() {}
    }

    /**
     * Groups runs of consecutive items of [port] with equal [key]s (the input must have them
     * together, e.g. sorted by the key), as [PortGrouping.groupBy] splits them. Each group is read
     * whole before it is given out.
     */
    @JvmStatic
    fun <T : Any, K> groupBy(port: OutputPort<T>, key: (T) -> K): OutputPort<Group<T, K>> =
        object : OutputPort<Group<T, K>> {
            private val groups = PortGrouping.groupBy(port, key)

            @Synchronized
            override fun take(): Group<T, K>? = groups.take()?.let { Group(it.key(), it.asSequence().toList()) }

            override fun close() = groups.close()
        }
}
