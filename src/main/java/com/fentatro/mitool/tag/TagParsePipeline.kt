package com.fentatro.mitool.tag

import com.fentatro.app.ValidationException
import com.fentatro.mitool.report.ParseReport
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.ParseReportBuilder
import com.fentatro.search.ReadSearchHelper
import com.fentatro.search.ReadSearchPlan
import com.fentatro.search.ReadSequences
import com.fentatro.search.ReadTagShortcut
import com.fentatro.search.LongTagValue
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.StringTagValue
import com.fentatro.search.TagValue
import com.fentatro.shared.SequenceReader
import com.fentatro.util.ReportBuilder

/**
 * Turns each read into the tags of its record: the tags the [TagExtractor] finds in the read,
 * tags taken from the read headers ([HeaderExtractor]) and from the input file names, and the
 * read id as a cell tag if asked; then the tag transformation steps, in order. Records are keyed
 * by the values of their sample tags when split by sample.
 *
 * @property tagsInfo the tags of the records, after the transformation steps
 * @property collection the sample tags the output is split by (none when not split), i.e. the
 * columns of the output file list
 */
class TagParsePipeline private constructor(
    private val extractor: TagExtractor,
    private val sources: List<TagSource>,
    private val transformers: List<TagTransformer>,
    val tagsInfo: TagsInfo,
    val collection: List<TagInfo>
) {
    /**
     * The tags of the read and its sample key (values of the [collection] tags as text), or null
     * when the read does not match: the extractor finds nothing, a header pattern does not match,
     * or a transformation step drops the read.
     */
    fun extractKey(read: ReadSequences): Pair<TagTuple, List<String>>? {
        val extracted = extractor.extract(read) ?: return null
        var values: Array<TagValue?> = Array(sources.size) { i ->
            sources[i].value(read, extracted) ?: return null
        }
        for (transformer in transformers) {
            val out = transformer.transform(values) ?: return null
            values = Array(out.size) { out[it] }
        }
        val tuple = TagTuple(*Array(values.size) { i ->
            requireNotNull(values[i]) { "No value for tag ${tagsInfo[i].name}" }
        })
        return tuple to collection.map { tuple[it].toString() }
    }

    /** [extractKey] for an [Input], as [com.fentatro.mitool.cli.ParseChunk] calls it. */
    inner class Extractor {
        fun extract(input: Input): Output =
            extractKey(input.sequence).let { Output(it?.first, it?.second ?: emptyList()) }
    }

    /** A read with what comes along with it; the tags are extracted from [sequence] alone. */
    class Input(val sequence: ReadSequences, val extra: Any?, val quality: Any?, val weight: Double, val last: Any?)

    /** The tags of a read, null when it does not match, and its sample key ([top3Hits]). */
    class Output(val tags: TagTuple?, val top3Hits: List<String>) {
        val isMatched: Boolean get() = tags != null
    }

    /** A tag of the records, [tag]. */
    class TagEntry(val tag: TagInfo)

    /** Finds the tags of a read in the read itself. */
    sealed class TagExtractor {
        /** The tags found, with their types and value types; the index is the position in [extract]. */
        abstract val tagsInfo: TagsInfo

        /** Values of [tagsInfo] for this read, or null when the read does not match. */
        abstract fun extract(read: ReadSequences): Array<TagValue>?

        /**
         * Tags of a pattern: the part of the read each tag of the best hit covers, with its
         * qualities. Every read searched is counted in [reportBuilder].
         */
        class FromPattern(private val plan: ReadSearchPlan) : TagExtractor() {
            override val tagsInfo: TagsInfo = ReadSearchHelper.buildTagsInfo(plan)

            private val shortcuts: List<ReadTagShortcut> = tagsInfo.map { plan.getTagHits(it.name) }

            private val counts = ParseReportBuilder(plan)

            /** Reads searched, matched and how they matched. */
            val reportBuilder: PatternReportBuilder = PatternReportBuilder(counts)

            override fun extract(read: ReadSequences): Array<TagValue>? {
                val hit = plan.findBestHit(read)
                counts.record(hit)
                if (hit == null) return null
                return Array(shortcuts.size) { i ->
                    val range = hit.getHitRange(shortcuts[i])
                    val segment = ReadSearchHelper.getBoundary(read, hit.getProjectedValue(shortcuts[i]))
                    SequenceQualityTagValue(segment.read.getRange(range))
                }
            }
        }
    }

    /** Builds the [ParseReport] of a [TagExtractor.FromPattern]. */
    class PatternReportBuilder internal constructor(private val counts: ParseReportBuilder) : ReportBuilder {
        override fun buildReport(): ParseReport = counts.toReport()
    }

    /**
     * Options of the pipeline, from the parse params.
     *
     * @param readIdAsCellTag add the read id as a cell tag (READ_ID), so each read is a cell of its
     * own
     * @param splitBySample key records by their sample tags
     */
    data class Config(
        val tagTransformationSteps: List<TagTransformationStep>,
        val readIdAsCellTag: Boolean,
        val headerExtractors: List<HeaderExtractor>,
        val splitBySample: Boolean
    )

    /** One tag of the record before the transformation steps, and where its value comes from. */
    private class TagSource(
        val type: TagType,
        val valueType: TagValueType,
        val name: String,
        val value: (ReadSequences, Array<TagValue>) -> TagValue?
    )

    companion object {
        /** Name of the cell tag holding the read id. */
        const val READ_ID_TAG = "READ_ID"

        /**
         * The pipeline for these options.
         *
         * @param withQuality keep the qualities of the tags found in the reads (sequence with
         * quality); otherwise only their sequences
         * @param fileTags names of the placeholders in the input file names (`{{NAME}}`), added as
         * tags with the values of each read's files; the reads must then come from a
         * [SequenceReader]
         */
        fun create(
            config: Config,
            extractor: TagExtractor,
            withQuality: Boolean,
            fileTags: List<String>
        ): TagParsePipeline {
            val sources = mutableListOf<TagSource>()
            for (tag in extractor.tagsInfo) {
                val i = tag.index
                sources += if (withQuality)
                    TagSource(tag.type, TagValueType.SequenceAndQuality, tag.name) { _, v -> v[i] }
                else
                    TagSource(tag.type, TagValueType.Sequence, tag.name) { _, v ->
                        NucleotideTagValue((v[i] as SequenceQualityTagValue).data.sequence)
                    }
            }
            for (headerExtractor in config.headerExtractors) {
                val pattern = Regex(headerExtractor.patter)
                for (mapping in headerExtractor.mappings)
                    sources += TagSource(typeOf(mapping.tagName), TagValueType.NonSequence, mapping.tagName) { read, _ ->
                        headerValue(read, pattern, headerExtractor.readIndices, mapping)?.let { StringTagValue(it) }
                    }
            }
            fileTags.forEachIndexed { i, name ->
                sources += TagSource(typeOf(name), TagValueType.NonSequence, name) { read, _ ->
                    val values = requireNotNull((read as? SequenceReader.Read)?.fileTags) {
                        "File name tags need reads of a SequenceReader"
                    }
                    StringTagValue(values[i])
                }
            }
            if (config.readIdAsCellTag)
                sources += TagSource(TagType.Cell, TagValueType.NonSequence, READ_ID_TAG) { read, _ -> LongTagValue(read.id) }

            sources.groupBy { it.name }.values.firstOrNull { it.size > 1 }?.let {
                throw ValidationException("Tag ${it.first().name} is defined more than once", false)
            }
            // tags in hierarchy order: samples, cells, molecules, targets, technical; then by name
            sources.sortWith(compareBy({ it.type.ordinal }, { it.name }))
            var tagsInfo = TagsInfo(0, sources.mapIndexed { i, s -> TagInfo(s.type, s.valueType, s.name, i) })

            val transformers = config.tagTransformationSteps.map { step ->
                step.createTransformer(tagsInfo).also { tagsInfo = it.outputTagsInfo }
            }
            val sampleTags = if (config.splitBySample) tagsInfo.allTagsOfType(TagType.Sample) else emptyList()
            return TagParsePipeline(extractor, sources, transformers, tagsInfo, sampleTags)
        }

        private fun typeOf(tagName: String): TagType = TagType.findByName(tagName) ?: TagType.Technical

        /**
         * The group of the header pattern in the first of the reads (all reads, or those at
         * [readIndices]) whose header it is found in; null if it is found in none.
         */
        private fun headerValue(read: ReadSequences, pattern: Regex, readIndices: List<Int>?, mapping: GroupToTag): String? {
            for (i in readIndices ?: read.reads.indices) {
                val match = pattern.find(read.reads[i].header) ?: continue
                return if (mapping.groupName != null) match.groups[mapping.groupName]?.value
                else match.groups[mapping.groupIndex!!]?.value
            }
            return null
        }
    }
}
