/*
 * Keeps the parameters of a run's steps in a StepCollection, to which it hands every
 * RecordCollection call. Because it is a data class, two instances are equal when their
 * collections are equal, and SerializerV1Impl stores only that collection.
 */
package com.fentatro.mitool

import com.fentatro.search.DataClass
import com.fentatro.search.EventDispatcher
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.RecordCollection
import com.fentatro.search.StepCollection
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MiToolStepParams.SerializerV1Impl::class)
data class MiToolStepParams(val collection: StepCollection<MiToolParams> = StepCollection()) :
    RecordCollection<MiToolParams, StepCollection<MiToolParams>> by collection {
    /**
     * Builds a new MiToolStepParams from what EventDispatcher.append returns. The descriptor's
     * type P must match the params' type.
     */
    fun <P : MiToolParams> addParams(descriptor: MiToolCommandDescriptor<P, *>, params: P) =
        MiToolStepParams(EventDispatcher.append(collection, descriptor, params))

    /**
     * Reads back only the values stored under this descriptor, typed by its P.
     */
    fun <P : MiToolParams> listParams(descriptor: MiToolCommandDescriptor<P, *>) =
        EventDispatcher.valuesOf(this, descriptor)

    class SerializerV1Impl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            StepCollection.write(output, (value as MiToolStepParams).collection)
        }

        override fun read(input: MicDataInput): MiToolStepParams {
            return MiToolStepParams(StepCollection.read(input))
        }
    }
}
