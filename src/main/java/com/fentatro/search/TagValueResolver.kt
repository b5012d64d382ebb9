/*
 * Exports a record's value for a tag chosen by type or by name, returning the context's no-tag
 * value when no tag matches.
 */
package com.fentatro.search

import com.fentatro.mitool.tag.TagType

object TagValueResolver : (ExportContext, TagRecord, Pair<String?, TagType?>) -> String {
    override fun invoke(ctx: ExportContext, record: TagRecord, pairOfNameAndType: Pair<String?, TagType?>): String {
        val (name, type) = pairOfNameAndType

        // Type takes precedence over name; among several tags of that type, the last one is used.
        val tagInfo = if (type != null) {
            ctx.tagsInfo.lastOrNull { it.type == type }
        } else {
            name?.let { ctx.tagsInfo.getOptional(it) }
        }

        if (tagInfo == null) {
            return ctx.noTagValue()
        }

        return record.tagValue(tagInfo).toString()
    }
}
