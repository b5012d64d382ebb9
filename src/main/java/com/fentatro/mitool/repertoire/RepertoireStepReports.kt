/*
 * Wraps a StepRecords of step reports so it can be stored as a tagged value, with reads and writes
 * handled by SerializerV1Impl through the @DataClass binding. add builds a new instance, while
 * reports pulls out every report recorded for one descriptor, typed by that descriptor's R.
 */
package com.fentatro.mitool.repertoire

import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.RecordCollection
import com.fentatro.search.StepRecords
import com.fentatro.search.TagValueSerializer
import com.fentatro.search.recordsFor
import com.fentatro.search.withRecord

@DataClass(
    serializer = RepertoireStepReports.SerializerV1Impl::class
)
class RepertoireStepReports(
    val collection: StepRecords<RepertoireReport>
) : RecordCollection<RepertoireReport, StepRecords<RepertoireReport>> by collection {
    constructor() : this(StepRecords())

    fun <R : RepertoireReport> add(descriptor: RepertoireCommandDescriptor<*, R>, report: R): RepertoireStepReports =
        RepertoireStepReports(withRecord(collection, descriptor, report))

    /**
     * Goes through recordsFor on this wrapper, so callers get List<R> without casting; a command
     * with no recorded reports yields whatever recordsFor returns for it.
     */
    fun <R : RepertoireReport> reports(descriptor: RepertoireCommandDescriptor<*, R>): List<R> =
        recordsFor(this, descriptor)

    class SerializerV1Impl : TagValueSerializer {
        override fun write(output: MicDataOutput, tagValue: Any) {
            // Any other type passed here throws ClassCastException before anything is written.
            tagValue as RepertoireStepReports
            StepRecords.IO.write(output, tagValue.collection)
        }

        override fun read(input: MicDataInput): Any {
            // Reads the same StepRecords layout that write produces, so the two must stay in step.
            with(StepRecords.IO) {
                return RepertoireStepReports(read(input))
            }
        }
    }
}
