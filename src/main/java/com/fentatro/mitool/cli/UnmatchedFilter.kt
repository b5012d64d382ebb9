package com.fentatro.mitool.cli

import cc.redberry.primitives.Filter
import com.fentatro.search.UnmatchedWriter

/** Only matched sequencing reads go further down the pipeline. */
internal class UnmatchedFilter(private val unmatchedWriter: UnmatchedWriter?) : Filter<Any> {
    /**
     * A result counts as matched only when its tags are non-null. Unmatched base sequences go to
     * the writer, if one is given.
     */
    override fun accept(data: Any): Boolean =
        ((data as Parse.ParseResult).tags != null)
            .also { m -> if (!m) unmatchedWriter?.write(data.baseSequence) }
}
