/*
 * Applies the read trimmer to the record in each (record, top hits) pair. The hits pass through
 * unchanged, so they stay paired with their trimmed record.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import com.fentatro.mitool.container.MicRecord
import com.fentatro.search.ReadTrimmingProcessor

internal class TrimRecords(private val trimmerProcessor: ReadTrimmingProcessor<MicRecord>) : Processor<Any, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun process(param: Any): Any {
        val (rec, top3Hits) = param as Pair<MicRecord, List<*>>
        return Pair(trimmerProcessor.process(rec), top3Hits)
    }
}
