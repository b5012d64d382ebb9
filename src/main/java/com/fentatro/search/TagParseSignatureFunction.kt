package com.fentatro.search

import com.fentatro.mitool.tag.TagParsePipeline

/**
 * Uses the same name(type) format as TagSignatureFunction, taken from the entry's b.
 */
object TagParseSignatureFunction : (TagParsePipeline.j) -> CharSequence {

    override fun invoke(tagEntry: TagParsePipeline.j): CharSequence =
        "${tagEntry.b.name}(${tagEntry.b.valueType.shortString})"
}
