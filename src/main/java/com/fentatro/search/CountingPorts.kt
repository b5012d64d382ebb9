/*
 * Wraps a pipe output port so it counts taken items and can report progress toward a fixed limit.
 * Progress is the count divided by the limit, so 50 items taken with a limit of 200 gives 0.25.
 * The limit only drives progress and expected size; take never stops at it. The port counts as
 * finished once the wrapped port returns null or close is called.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.CountingOutputPort
import cc.redberry.pipe.util.asOutputPort
import cc.redberry.pipe.util.withCounting
import java.util.concurrent.atomic.AtomicBoolean

object CountingPorts {
    private fun <T : Any> limitedPort(port: CountingOutputPort<out T>, counterLimit: Long): LimitedCountingPort<T> =
        object : LimitedCountingPort<T> {
            // Atomic so a finish seen by the consumer thread is visible to a thread polling
            // isFinished for progress.
            private val finished = AtomicBoolean(false)

            override val limit: Long = counterLimit

            override fun take(): T? {
                val value = port.take()
                if (value == null)
                    finished.set(true)
                return value
            }

            override val count: Long
                get() = port.count

            override fun getProgress(): Double {
                // A limit of 0 gives Infinity, or NaN when nothing has been taken.
                return count * 1.0 / counterLimit
            }

            override fun isFinished(): Boolean {
                return finished.get()
            }

            override fun close() {
                finished.set(true)
                port.close()
            }
        }

    fun <T : Any> limit(port: OutputPort<out T>, limit: Long): LimitedCountingPort<T> {
        return limitedPort(port.withCounting(), limit)
    }

    fun <T : Any> fromCollection(collection: Collection<T>): LimitedCountingPort<T> {
        // The limit is the collection size, so progress reaches exactly 1.0 once every element has
        // been taken.
        return limit(collection.asOutputPort(), collection.size.toLong())
    }
}
