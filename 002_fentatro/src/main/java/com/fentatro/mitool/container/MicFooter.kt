/*
 * Wraps a threshold collection so it can be serialized; the nested IO serializer writes only that
 * one object and reads it back, so the stream holds nothing but the collection.
 */
package com.fentatro.mitool.container

import com.fentatro.mitool.data.CriticalThresholdCollection
import com.fentatro.qc.ContainerWriter
import com.fentatro.qc.MicDataInput
import com.fentatro.qc.SerializedBy
import com.fentatro.qc.Serializer

@SerializedBy(MicFooter.Companion.IO::class)
data class MicFooter(val thresholds: CriticalThresholdCollection) {

    /**
     * Builds a footer around a freshly constructed, empty threshold collection.
     */
    constructor() : this(CriticalThresholdCollection())

    companion object {
        class IO : Serializer {
            override fun isReference(): Boolean = false
            override fun handlesReference(): Boolean = false

            override fun write(ed: ContainerWriter, o: Any) {
                o as MicFooter

                ed.writeObject(o.thresholds)
            }

            override fun read(dz: MicDataInput): Any {
                // A null object in the stream is rejected with IllegalStateException rather than
                // yielding a footer without thresholds.
                val thresholds = dz.readObject(CriticalThresholdCollection::class.java)
                    ?: error("Error on read ${CriticalThresholdCollection::class}, expected not null, but was null")

                return MicFooter(thresholds)
            }
        }
    }
}
