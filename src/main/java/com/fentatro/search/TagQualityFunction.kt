package com.fentatro.search

/**
 * Lowest quality of the tag's sequence; the no-tag value for a tag the data lacks, empty when the
 * record's value carries no quality.
 */
class TagQualityFunction(private val tagName: String) : (ExportContext, TagRecord) -> String {
    override fun invoke(ctx: ExportContext, record: TagRecord): String {
        val tag = ctx.tagsInfo.getOptional(tagName) ?: return ctx.noTagValue()
        return (record.tagValue(tag) as? SequenceQualityTagValue)?.data?.quality?.minValue()?.toString() ?: ""
    }
}
