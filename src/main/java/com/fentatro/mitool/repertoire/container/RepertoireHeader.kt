/*
 * Holds a repertoire container's header: the parent list, tag info and the parameters of every
 * processing step applied so far. Headers are immutable; addStep returns a copy with one more step
 * recorded, and parentFrames reads back the frame map of the latest call-mutations step.
 * SerializerImpl writes a parent count, each parent, then tag info and step params, and read must
 * consume them in exactly that order.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireParams
import com.fentatro.mitool.repertoire.RepertoireStepParams
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.DataClass
import com.fentatro.search.EventDispatcher
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = RepertoireHeader.SerializerImpl::class)
data class RepertoireHeader(
    val parents: List<Parent>,
    val tagsInfo: TagsInfo,
    internal val stepParams: RepertoireStepParams
) {
    /**
     * Starts a header with a default-constructed step list, for callers that have no processing
     * history yet.
     */
    constructor(parents: List<Parent>, tagsInfo: TagsInfo) : this(parents, tagsInfo, RepertoireStepParams())

    /**
     * Leaves this header untouched and returns a copy whose step params include this descriptor
     * and params pair, so steps can be chained.
     */
    fun <P : RepertoireParams> addStep(descriptor: RepertoireCommandDescriptor<P, *>, params: P): RepertoireHeader =
        copy(stepParams = stepParams.add(descriptor, params))

    /**
     * Reading frame by parent id as given to the last call-mutations step (its frameByParent);
     * empty if there was none. Parents not in it were translated in frame 0.
     */
    val parentFrames: Map<String, Int>
        get() = EventDispatcher.valuesOf(stepParams, RepertoireCommandDescriptor.CallMutationsCmd)
            .lastOrNull()?.frameByParent ?: emptyMap()

    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, value: Any) {
            value as RepertoireHeader
            // Writing the count first lets read know how many parent objects follow, for example 3
            // followed by three parents.
            output.writeInt(value.parents.size)
            for (p in value.parents)
                output.writeObject(p)
            output.writeObject(value.tagsInfo)
            output.writeObject(value.stepParams)
        }

        override fun read(input: MicDataInput): Any {
            // A null parent fails the whole read with IllegalStateException rather than producing
            // a shorter list.
            val parents = (0 until input.readInt()).map {
                input.readObject(Parent::class.java)
                    ?: error("Error on read ${Parent::class}, expected not null, but was null")
            }
            val tagsInfo = input.readObject(TagsInfo::class.java)
                ?: error("Error on read ${TagsInfo::class}, expected not null, but was null")
            val stepParams = input.readObject(RepertoireStepParams::class.java)
                ?: error("Error on read ${RepertoireStepParams::class}, expected not null, but was null")
            return RepertoireHeader(parents, tagsInfo, stepParams)
        }
    }
}
