/*
 * Merges several output ports, each already sorted, into one sorted stream. Each port is wrapped
 * in a Head that holds its next value. Heads with a value are kept in a TreeSet ordered by value
 * and then by port index, so on ties the lower-indexed port comes out first. take pops the
 * smallest head and records its port index. It then puts the head back after advancing it, or
 * closes the port once it is exhausted. asIndexedPort pairs each value with that recorded index.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.util.sorting.WithIndex
import java.util.Comparator
import java.util.SortedSet
import java.util.TreeSet
import java.util.function.Function

class SortedMerger<T : Any>(private val comparator: Comparator<T>, outputPorts: List<OutputPort<T>>) : OutputPort<T> {
    private val lock = Object()
    private val heads: SortedSet<Head>
    @Volatile
    private var currentIndex: Int
    override fun take(): T? {
        synchronized(lock) {
            if (heads.isEmpty()) {
                // -1 means no element is current once every port is exhausted.
                currentIndex = -1
                return null
            } else {
                val head = heads.first()
                // The head must leave the set before advance changes its value, because the
                // TreeSet position depends on that value.
                heads.remove(head)
                val result: T = head.value!!
                currentIndex = head.index
                if (head.advance())
                    heads.add(head)
                else
                    closePort(head.port)
                return result
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            try {
                for (head in heads)
                    head.port.close()
                heads.clear()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        }
    }

    private fun getValue(head: SortedMerger<T>.Head): T {
        return head.value!!
    }

    private fun getIndex(head: SortedMerger<T>.Head): Int {
        return head.index
    }

    private fun closePort(port: OutputPort<T>) {
        try {
            port.close()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private inner class Head(val index: Int, val port: OutputPort<T>) {
        var value: T? = null

        init {
            this.advance()
        }

        /**
         * Pulls the next value and rejects a port whose values go down. For example, 5 followed by
         * 3 throws because compare(5, 3) > 0, while equal values pass. Returns false once the port
         * is exhausted.
         */
        fun advance(): Boolean {
            val newValue = this.port.take()
            if (newValue != null && value != null) {
                if (comparator.compare(value!!, newValue) > 0)
                    throw IllegalArgumentException("Output port not sorted")
            }
            this.value = newValue
            return this.value != null
        }
    }

    fun asIndexedPort(): OutputPort<WithIndex<T>> {
        return object : OutputPort<WithIndex<T>> {

            @Throws(Exception::class)
            override fun close() {
                this@SortedMerger.close()
            }

            @Throws(Exception::class)
            private fun readIndexed(): WithIndex<T>? {
                // take and the read of currentIndex share one lock, so another caller cannot move
                // the index in between. JVM monitors are reentrant, so the nested lock inside take
                // does not block.
                synchronized(lock) {
                    val current = this@SortedMerger.take()
                    return current?.let { WithIndex(currentIndex, current) }
                }
            }

            override fun take(): WithIndex<T>? {
                return readIndexed()
            }
        }
    }

    companion object COMPANION
    init {
        currentIndex = -1
        // heads are ordered by their current value, ties broken by port index
        this.heads = TreeSet(Comparator.comparing(Function<SortedMerger<T>.Head, T> { getValue(it) }, comparator).thenComparing(Function<SortedMerger<T>.Head, Int> { getIndex(it) }))
        val indices = 0 until outputPorts.size
        for (i in indices) {
            val newHead = Head(i, outputPorts[i])
            // A port that is empty from the start is closed at once and never joins the set, so
            // every head in it holds a non-null value.
            if (newHead.value != null) this.heads.add(newHead) else closePort(newHead.port)
        }
    }
}
