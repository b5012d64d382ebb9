/*
 * Converts a rank array into new ranks, describing its output tags and an optional report.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank

interface TagTransformer {
    val outputTagsInfo: TagsInfo
    val report: TagTransformerReport?

    fun transform(input: Array<Rank?>): Array<out Rank?>?
}
