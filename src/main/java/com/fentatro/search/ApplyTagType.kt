/*
 * Adds a tag of the given type to a record within the analysis context.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagType

object ApplyTagType : (AnalysisRecord, AnalysisContext, TagType) -> Unit {
    override fun invoke(record: AnalysisRecord, ctx: AnalysisContext, type: TagType) {
        record.addTag(ctx, type)
    }
}
