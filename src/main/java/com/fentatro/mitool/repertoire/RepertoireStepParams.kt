/*
 * Wraps a StepRecords of step parameters so it can be stored as a tagged value, with reads and
 * writes handled by SerializerV1Impl through the @DataClass binding. Record access is delegated
 * straight to the wrapped collection.
 */
package com.fentatro.mitool.repertoire

import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.RecordCollection
import com.fentatro.search.StepRecords
import com.fentatro.search.TagValueSerializer
import com.fentatro.search.withRecord

@DataClass(
    serializer = RepertoireStepParams.SerializerV1Impl::class
)
data class RepertoireStepParams(
    val collection: StepRecords<RepertoireParams>
) : RecordCollection<RepertoireParams, StepRecords<RepertoireParams>> by collection {
    constructor() : this(StepRecords())

    /**
     * Returns a new bundle from withRecord instead of changing this one; the descriptor's P type
     * keeps params matched to its command.
     */
    fun <P : RepertoireParams> add(
        descriptor: RepertoireCommandDescriptor<P, *>,
        params: P
    ): RepertoireStepParams =
        RepertoireStepParams(withRecord(collection, descriptor, params))

    class SerializerV1Impl : TagValueSerializer {
        override fun write(output: MicDataOutput, tagValue: Any) {
            // Any other type passed here throws ClassCastException before anything is written.
            tagValue as RepertoireStepParams
            StepRecords.IO.write(output, tagValue.collection)
        }

        override fun read(input: MicDataInput): Any {
            // Reads the same StepRecords layout that write produces, so the two must stay in step.
            with(StepRecords.IO) {
                return RepertoireStepParams(read(input))
            }
        }
    }
}
