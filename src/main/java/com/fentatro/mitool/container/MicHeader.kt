/*
 * Holds a header's parameter spec, tag info and per-step parameters, and turns it into three
 * consecutive stream objects and back. withStepParams derives a new header with one more step's
 * parameters. SerializerImpl, selected by the annotation, writes and reads the three fields in
 * matching order.
 */
package com.fentatro.mitool.container

import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolParams
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.mitool.MiToolStepParams
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MicHeader.SerializerImpl::class)
data class MicHeader(
    val paramsSpec: MiToolParamsSpec,
    val tagsInfo: TagsInfo,
    val stepParams: MiToolStepParams
) {
    /**
     * copy keeps paramsSpec and tagsInfo and replaces only stepParams with the result of
     * addParams; P ties params to the descriptor's parameter type, so mismatched params fail to
     * compile.
     */
    fun<P: MiToolParams> withStepParams(
        descriptor: MiToolCommandDescriptor<P, *>,
        params: P
    ) = copy(
        stepParams = stepParams.addParams(descriptor, params)
    )

    /**
     * Unlike the footer serializers, it overrides neither isReference nor handlesReference, so it
     * relies on the defaults of TagValueSerializer.
     */
    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            value as MicHeader
            // The order here (spec, tags, step params) must match the readObject calls in read;
            // swapping either side makes each read ask for the wrong class.
            output.writeObject(value.paramsSpec)
            output.writeObject(value.tagsInfo)
            output.writeObject(value.stepParams)
        }

        override fun read(input: MicDataInput): Any {
            val paramsSpec = checkNotNull(input.readObject(MiToolParamsSpec::class.java)) {
                "Error on read ${MiToolParamsSpec::class}, expected not null, but was null"
            }
            val tagsInfo = checkNotNull(input.readObject(TagsInfo::class.java)) {
                "Error on read ${TagsInfo::class}, expected not null, but was null"
            }
            // A null from any of the three reads throws IllegalStateException naming that class;
            // the constructor has no defaults to fall back on.
            val stepParams = checkNotNull(input.readObject(MiToolStepParams::class.java)) {
                "Error on read ${MiToolStepParams::class}, expected not null, but was null"
            }
            return MicHeader(
                paramsSpec = paramsSpec,
                tagsInfo = tagsInfo,
                stepParams = stepParams
            )
        }
    }
}
