/*
 * Growable list of primitive ints kept in an IntArray plus a logical size, where only the first
 * size slots count as elements. Every appending method calls ensureCapacity before it writes, so
 * the array grows on demand. Equality, hashing, text output and the nested serializer all read
 * just that live prefix, so spare capacity never affects them. The serializer writes the size
 * followed by each element, and read rebuilds a list whose backing array is exactly that long. A
 * companion comparator orders lists element by element.
 */
package com.fentatro.util

import com.google.common.hash.Hashing
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer
import java.io.Serializable
import java.util.Comparator

class IntArrayList : Serializable {
    private var data: IntArray
    private var size = 0

    constructor() {
        data = IntArray(10)
    }

    constructor(initialCapacity: Int) {
        data = IntArray(initialCapacity)
    }

    private constructor(data: IntArray, size: Int) {
        this.data = data
        this.size = size
    }

    private fun ensureCapacity(minCapacity: Int) {
        val oldCapacity = data.size
        if (minCapacity > oldCapacity) {
            // Grows by about 1.5x plus one, e.g. 10 becomes 16, and 0 becomes 1; a bulk append
            // that needs more than that jumps straight to minCapacity.
            var newCapacity = oldCapacity * 3 / 2 + 1
            if (newCapacity < minCapacity) newCapacity = minCapacity
            data = data.copyOf(newCapacity)
        }
    }

    fun add(a: Int) {
        ensureCapacity(size + 1)
        data[size++] = a
    }

    fun addAll(a: IntArray) {
        ensureCapacity(size + a.size)
        System.arraycopy(a, 0, data, size, a.size)
        size += a.size
    }

    private fun appendList(a: IntArrayList) {
        ensureCapacity(size + a.size)
        System.arraycopy(a.data, 0, data, size, a.size)
        size += a.size
    }

    operator fun set(pos: Int, newValue: Int) {
        // When size is 0 the range is empty, so every position throws.
        if (pos in 0..(size - 1))
            data[pos] = newValue
        else
            throw IndexOutOfBoundsException()
    }

    fun assign(list: IntArrayList) {
        // Resetting size without clearing the array is enough, because appendList overwrites the
        // live slots and the rest are ignored.
        size = 0
        appendList(list)
    }

    fun sort() {
        // Only the live prefix is sorted; the unused capacity keeps its stale values.
        data.sort(0, size)
    }

    /**
     * Precondition: the list is non-empty; returns the last element and shrinks size by one.
     */
    fun pop(): Int {
        return data[--size]
    }

    /**
     * Copies exactly three ints starting at fromPos, so the source must have at least fromPos + 3
     * elements.
     */
    fun appendTriple(data: IntArray, fromPos: Int) {
        ensureCapacity(size + 3)
        System.arraycopy(data, fromPos, this.data, size, 3)
        size += 3
    }

    operator fun get(index: Int): Int {
        if (index < 0 || index >= size)
            throw IndexOutOfBoundsException(
                    "Size: $size index: $index")
        return data[index]
    }

    val isEmpty: Boolean
        get() = size == 0

    /**
     * Not checked against size, so callers must ensure the list is non-empty.
     */
    fun last() =
            data[size - 1]

    /**
     * Returns a new array holding only the live elements, not the spare capacity.
     */
    fun toArray() =
            data.copyOfRange(0, size)

    /**
     * Capacity is ignored: two lists are equal when their sizes match and their live elements
     * match in order.
     */
    override fun equals(other: Any?): Boolean {
        when {
            other == null -> return false
            javaClass != other.javaClass -> return false
        }
        val tmp = other as IntArrayList
        when {
            this.size != tmp.size -> return false
            else -> {
                for (i in 0 until size)
                    if (this.data[i] != tmp.data[i])
                        return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        // The expected-size hint uses the full capacity, but only live elements are hashed, so
        // lists that are equal also hash equally.
        val hasher = Hashing.murmur3_32_fixed().newHasher(Integer.BYTES * data.size)
        for (i in 0 until size)
            hasher.putInt(data[i])
        return hasher.hash().hashCode()
    }

    override fun toString(): String {
        // Produces text such as "[1, 2, 3]", and "[]" for an empty list.
        val iMax = size - 1
        if (iMax == -1)
            return "[]"

        val b = StringBuilder()
        b.append('[')
        var i = 0
        while (true) {
            b.append(data[i])
            if (i == iMax)
                return b.append(']').toString()
            b.append(", ")
            i++
        }
    }

    class SerializerImpl : TagValueSerializer {
        private val reference = false

        override fun isReference(): Boolean = reference

        override fun handlesReference(): Boolean = reference

        override fun write(output: MicDataOutput, obj: Any) {
            obj as IntArrayList
            output.writeInt(obj.size)
            for (i in 0 until obj.size)
                output.writeInt(obj[i])
        }

        override fun read(input: MicDataInput): Any {
            val size = input.readInt()
            val data = IntArray(size)
            for (j in 0 until size)
                data[j] = input.readInt()
            // The rebuilt list's capacity equals its size, so the next append triggers growth.
            return IntArrayList(data, size)
        }
    }

    companion object {
        // Element-wise order; on a common prefix the shorter list comes first
        private val comparator = Comparator<IntArrayList> { a, b ->
            val minLength = minOf(a.size, b.size)
            for (i in 0 until minLength) {
                val tmp = a[i].compareTo(b[i])
                if (tmp != 0)
                    return@Comparator tmp
            }
            // All shared positions are equal, so size decides, e.g. [1, 2] sorts before [1, 2, 0].
            a.size.compareTo(b.size)
        }
    }
}
