package com.fentatro.search

import cc.redberry.pipe.OutputPort

object PortGrouping {
    /**
     * Splits [port], in which records with equal keys stand together, into groups of consecutive
     * records with equal [key]. A group not read to the end is skipped when the next one is taken.
     * Closing the result closes [port].
     */
    @JvmStatic
    fun <T : Any, K> groupBy(port: OutputPort<T>, key: (T) -> K): OutputPort<KeyedGroup<T, K>> =
        Grouping(port, key)

    private class Grouping<T : Any, K>(
        private val port: OutputPort<T>,
        private val keyFunction: (T) -> K
    ) : OutputPort<KeyedGroup<T, K>> {
        /** A record taken from the port that starts the next group. */
        private var pending: T? = null
        private var current: Group? = null

        override fun take(): KeyedGroup<T, K>? = synchronized(this) {
            current?.let { group -> while (group.take() != null) Unit }
            val first = pending ?: port.take() ?: return null
            pending = null
            Group(first, keyFunction(first)).also { current = it }
        }

        override fun close() = port.close()

        private inner class Group(private var first: T?, private val key: K) : KeyedGroup<T, K> {
            private var taken = 0L
            private var ended = false

            override val count: Long
                get() = synchronized(this@Grouping) { taken }

            override fun key(): K = key

            override fun take(): T? = synchronized(this@Grouping) {
                if (ended) return null
                val record = first?.also { first = null } ?: port.take()
                if (record == null || (taken > 0 && keyFunction(record) != key)) {
                    pending = record
                    ended = true
                    return null
                }
                taken++
                record
            }
        }
    }
}
