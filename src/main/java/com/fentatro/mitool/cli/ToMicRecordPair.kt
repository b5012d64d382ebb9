/*
 * Pairs a record built from a ParseResult's tags with its top hits. Results with null tags must be
 * filtered out first, or the !! throws.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import com.fentatro.mitool.container.MicRecord

internal class ToMicRecordPair : Processor<Any, Any> {
    override fun process(param: Any): Any {
        val (_, tags, top3Hits) = param as Parse.ParseResult
        return Pair(MicRecord(tags!!), top3Hits)
    }
}
