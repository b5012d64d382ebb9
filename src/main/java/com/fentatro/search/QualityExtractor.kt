/*
 * Returns the data of the SequenceQualityTagValue at tagIndex; any other input or a null slot
 * throws.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.mitool.refinement.ITags

class QualityExtractor(private val tagIndex: Int) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        val seqTagValue = (input as ITags).tags[tagIndex]!!
        return (seqTagValue as SequenceQualityTagValue).data
    }
}
