/*
 * Exports one named tag's value from a record, as a nucleotide sequence when it converts to one,
 * else as raw text.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw

class TagSequenceResolver(private val tagName: String) : (ExportContext, TagRecord) -> String {
    override fun invoke(ctx: ExportContext, record: TagRecord): String {
        // An unknown tag name yields the context's no-tag value.
        val tag = ctx.tagsInfo.getOptional(tagName) ?: return ctx.noTagValue()

        val tagValue = record.ranks.rankOf(tag)

        if (tagValue == null) {
            // A missing value gives an empty string in blank mode, otherwise a marker string.
            if (ctx.blank) {
                return ""
            }

            return "cant_get_tag_need_to_be_split"
        }

        val sequence = AbstractPresetBundleRaw.toNucleotideSequence(tagValue)
        return sequence?.toString() ?: tagValue.toString()
    }
}
