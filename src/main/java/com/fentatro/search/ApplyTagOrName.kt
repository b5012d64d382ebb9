/*
 * Adds tags to an analysis record from a name and type pair; a null half is skipped, and when both
 * are set the type is added before the name.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagType

object ApplyTagOrName : (AnalysisRecordState, AnalysisContext, Pair<String?, TagType?>) -> Unit {
    override fun invoke(state: AnalysisRecordState, ctx: AnalysisContext, pairOfNameAndType: Pair<String?, TagType?>) {
        val (name, type) = pairOfNameAndType
        if (type != null) {
            (state as AnalysisRecord).addTag(ctx, type)
        }
        // The name is checked on its own, so a pair with both halves adds two tags.
        if (name != null) {
            (state as AnalysisRecord).addTag(ctx, name)
        }
    }
}
