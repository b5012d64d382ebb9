/*
 * Keeps the reports of a run's steps in a StepCollection and hands every RecordCollection call to
 * that collection. The DataClass annotation names SerializerV1Impl, which writes just the wrapped
 * collection and rebuilds the wrapper around it on read.
 */
package com.fentatro.mitool

import com.fentatro.search.DataClass
import com.fentatro.search.EventDispatcher
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.RecordCollection
import com.fentatro.search.StepCollection
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MiTollStepReports.SerializerV1Impl::class)
class MiTollStepReports(val collection: StepCollection<MiToolReport> = StepCollection()) :
    RecordCollection<MiToolReport, StepCollection<MiToolReport>> by collection {
    /**
     * Builds a new MiTollStepReports from what EventDispatcher.append returns. The descriptor's
     * type parameter R ties the report's type to the command that made it.
     */
    fun <R : MiToolReport> addReport(descriptor: MiToolCommandDescriptor<*, R>, report: R) =
        MiTollStepReports(EventDispatcher.append(collection, descriptor, report))

    class SerializerV1Impl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            StepCollection.write(output, (value as MiTollStepReports).collection)
        }

        override fun read(input: MicDataInput): MiTollStepReports {
            return MiTollStepReports(StepCollection.read(input))
        }
    }
}
