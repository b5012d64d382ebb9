package com.fentatro.search

import com.fentatro.mitool.tag.TagParsePipeline

/**
 * Uses the same name(type) format as TagSignatureFunction, taken from the entry's tag.
 */
object TagParseSignatureFunction : (TagParsePipeline.TagEntry) -> CharSequence {

    override fun invoke(tagEntry: TagParsePipeline.TagEntry): CharSequence =
        "${tagEntry.tag.name}(${tagEntry.tag.valueType.shortString})"
}
