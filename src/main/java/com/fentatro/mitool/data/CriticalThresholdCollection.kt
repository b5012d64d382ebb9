/*
 * Keeps threshold values in a map by key and stores them as a count followed by key/value pairs;
 * lookups return null for absent keys.
 */
package com.fentatro.mitool.data

import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = CriticalThresholdCollection.Companion.IO::class)
data class CriticalThresholdCollection(
    val thresholds: Map<CriticalThresholdKey, Double>
) {
    constructor() : this(emptyMap())

    fun getThreshold(key: CriticalThresholdKey): Double? = thresholds[key]

    /**
     * Entries from o replace existing ones on equal keys; e.g. {k→1.0} plus {k→2.0} gives {k→2.0}.
     */
    operator fun plus(o: Map<CriticalThresholdKey, Double>) =
        CriticalThresholdCollection(thresholds + o)

    companion object {
        class IO : TagValueSerializer {
            override fun hasFixedSize(): Boolean = true

            override fun isNullable(): Boolean = false

            override fun write(output: MicDataOutput, value: Any) {
                value as CriticalThresholdCollection
                // Entries are written in the map's iteration order; read rebuilds the map from the
                // same count-then-pairs layout.
                val thr = value.thresholds.entries.toList()
                output.writeInt(thr.size)
                for ((k, t) in thr) {
                    output.writeObject(k)
                    output.writeDouble(t)
                }
            }

            override fun read(input: MicDataInput): Any {
                val size = input.readInt()
                val thr = ArrayList<Pair<CriticalThresholdKey, Double>>(size)

                for (i in 0 until size) {
                    thr += input.readObject<CriticalThresholdKey>() to input.readDouble()
                }

                // If the stream holds a key twice, toMap keeps the later value.
                return CriticalThresholdCollection(thr.toMap())
            }
        }
    }
}
