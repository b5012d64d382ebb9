/*
 * Holds an id, an ordered array of NSequenceWithQuality and a weight, with binary serialization
 * through SerializerImpl. The public constructors clone the incoming array. The private
 * constructor, chosen by a dummy byte, keeps the array it is given, and is used only where the
 * array is already a fresh copy. Equality and hashing use the id and the elements and ignore the
 * weight.
 */
package com.fentatro.core.sequence

import com.google.common.hash.Hashing
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer
import java.util.Arrays
import java.util.function.Function

@DataClass(serializer = NSQTuple.SerializerImpl::class)
class NSQTuple private constructor(
    @JvmField val id: Long,
    @JvmField val elements: Array<NSequenceWithQuality>,
    @JvmField val weight: Double,
    // only selects this constructor, which keeps the given array without copying it
    @Suppress("UNUSED_PARAMETER") noCopy: Byte
) {
    /**
     * Cloning keeps later changes to the caller's array from reaching the tuple.
     */
    constructor(id: Long, elements: Array<NSequenceWithQuality>, weight: Double) : this(id, elements.clone(), weight, 0)
    /**
     * Defaults to id 0 and weight 1.0, and still clones through the three-argument constructor.
     */
    constructor(qualitys: Array<NSequenceWithQuality>) : this(0, qualitys, 1.0)

    fun withElements(vararg elements: NSequenceWithQuality): NSQTuple {
        // Copies the vararg into a new array, which the public constructor then clones again.
        return NSQTuple(this.id, arrayOf(*elements), weight)
    }

    fun size() = elements.size

    operator fun get(index: Int) = elements[index]

    /**
     * Maps over a clone and hands it to the private constructor, so the result is copied only
     * once.
     */
    fun mapElements(function: Function<NSequenceWithQuality, NSequenceWithQuality>): NSQTuple {
        val elementsCopy = elements.clone()
        for (i in elementsCopy.indices) elementsCopy[i] = function.apply(elementsCopy[i])
        return NSQTuple(this.id, elementsCopy, this.weight, 0)
    }

    /**
     * Weight takes no part here, so tuples that differ only in weight are equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false
        val r = obj as NSQTuple
        return id == r.id && Arrays.equals(
            elements, r.elements
        )
    }

    override fun hashCode(): Int {
        // The capacity hint is 8 bytes for the long id plus 4 for each element hash, so three
        // elements give 20. Weight is left out, in keeping with equals.
        val hasher = Hashing.murmur3_32_fixed().newHasher(8 + 4 * elements.size).putLong(id)
        for (element in elements) hasher.putInt(element.hashCode())
        return hasher.hash().hashCode()
    }

    class SerializerImpl : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return true
        }

        override fun isNullable(): Boolean {
            return false
        }

        override fun write(output: MicDataOutput, value: Any) {
            val tuple = value as NSQTuple
            output.writeLong(tuple.id)
            output.writeObject(tuple.elements)
            output.writeDouble(tuple.weight)
        }

        /**
         * Reads the id, the elements and the weight in the order write emits them. A null element
         * array raises IllegalStateException. The array that was read is kept without a copy.
         */
        override fun read(input: MicDataInput): Any {
            val id = input.readLong()
            val elements = input.readObject(Array<NSequenceWithQuality>::class.java)
                ?: throw IllegalStateException("Error on read ${Array<NSequenceWithQuality>::class}, expected not null, but was null")
            val weight = input.readDouble()
            return NSQTuple( id, elements, weight, 0 )
        }
    }
}
