/*
 * Runs the tag extractor on one ParseInput and wraps the outcome as a ParseResult. The original
 * input sequence is kept whether or not the read matched.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import com.fentatro.mitool.tag.TagParsePipeline
import com.fentatro.search.ParseInput

/** Handles single chunk of data. */
internal class ParseChunk(private val extractor: TagParsePipeline.Extractor) : Processor<Any, Any> {
    override fun process(param: Any): Any {
        val input = param as ParseInput
        val out = extractor.extract(
            TagParsePipeline.Input(input.sequence, input.extra, input.quality, 1.0, null)
        )
        // Unmatched reads get null tags and an empty hit list. Null tags are what later stages use
        // to tell an unmatched result.
        return if (!out.isMatched)
            Parse.ParseResult(input.sequence, null, emptyList())
        else
            Parse.ParseResult(input.sequence, out.tags, out.top3Hits)
    }
}
