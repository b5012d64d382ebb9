package com.fentatro.mitool.tag

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.Formats
import com.fentatro.search.LongTagValue
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.Rank
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.StringTagValue
import gnu.trove.map.hash.TIntObjectHashMap
import gnu.trove.map.hash.TObjectIntHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

/**
 * The tag transformation steps of `parse` (its `tagTransformationSteps` parameter, applied one after
 * another to the tags of each read) and what they are made of:
 *  - [GenerateTag] adds a tag computed by an expression ([GTN]) over the other tags;
 *  - [MapTags] replaces tags by the values a table of rules gives for them, e.g. sample barcodes by a
 *    sample name, dropping the reads whose tags are not in the table.
 */
object TagTransformationSteps {
    /** A value computed from the tag values of a read (given in the order of the input tags). */
    interface TagComputation {
        val valueType: TagValueType

        /** The tags the value is computed from. */
        val tagNames: Set<String>

        fun compute(values: Array<Rank?>): Rank?
    }

    /** The value of each input, in order, computed from the same tag values. */
    fun evaluate(inputs: List<TagComputation>, values: Array<Rank?>): Array<Rank?> =
        Array(inputs.size) { inputs[it].compute(values) }

    /**
     * The tags laid out in the tag hierarchy: by [TagType] order, in the given order within a type,
     * each with its position as index.
     */
    private fun layout(tags: List<TagInfo>): List<TagInfo> =
        tags.sortedBy { it.type.ordinal }.mapIndexed { i, tag -> tag.copy(index = i) }

    /** The type of a new tag: the given one, else the type its name implies, else Technical. */
    private fun typeOf(tagName: String, given: TagType? = null): TagType =
        given ?: TagType.findByName(tagName) ?: TagType.Technical

    /** A node of a tag expression, as written in the parameters (`"type"` names the kind). */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = GTNTag::class, name = "tag"),
        JsonSubTypes.Type(value = GTNLong::class, name = "long"),
        JsonSubTypes.Type(value = GTNString::class, name = "string"),
        JsonSubTypes.Type(value = GTNSequence::class, name = "sequence"),
        JsonSubTypes.Type(value = GTNSequenceWithQuality::class, name = "sequenceWithQuality"),
        JsonSubTypes.Type(value = GTNConcatenate::class, name = "concatenate"),
        JsonSubTypes.Type(value = GTNArithmetic::class, name = "arithmetic")
    )
    sealed interface GTN {
        /** The computation of this node over reads with these tags; ValidationException if it can't be made. */
        fun computation(tags: TagsInfo): TagComputation
    }

    /** The value of the tag with this name. */
    data class GTNTag(@JsonProperty("name") val name: String) : GTN {
        override fun computation(tags: TagsInfo): TagComputation = TagReferenceComputation(tags[name], this)
    }

    data class GTNLong(@JsonProperty("value") val value: Long) : GTN {
        override fun computation(tags: TagsInfo): TagComputation = ConstantLongComputation(LongTagValue(value))
    }

    data class GTNString(@JsonProperty("value") val value: String) : GTN {
        override fun computation(tags: TagsInfo): TagComputation = ConstantStringComputation(StringTagValue(value))
    }

    /** A nucleotide sequence given as letters, e.g. "ACGT". */
    data class GTNSequence(@JsonProperty("value") val value: String) : GTN {
        override fun computation(tags: TagsInfo): TagComputation =
            ConstantSequenceComputation(NucleotideTagValue(NucleotideSequence(value)))
    }

    /** A sequence whose every position has the same quality value. */
    data class GTNSequenceWithQuality(
        @JsonProperty("value") val value: String,
        @JsonProperty("quality") val quality: Byte
    ) : GTN {
        override fun computation(tags: TagsInfo): TagComputation =
            ConstantSequenceQualityComputation(
                SequenceQualityTagValue(NSequenceWithQuality(NucleotideSequence(value), quality))
            )
    }

    /**
     * The inputs one after another: a sequence with quality when all inputs have quality, else a
     * sequence (qualities dropped); any non-sequence input is a ValidationException.
     */
    data class GTNConcatenate(@JsonProperty("inputs") val inputs: List<GTN>) : GTN {
        override fun computation(tags: TagsInfo): TagComputation {
            val parts = inputs.map { it.computation(tags) }
            return when {
                parts.all { it.valueType == TagValueType.SequenceAndQuality } ->
                    FunctionTagComputation(TagValueType.SequenceAndQuality, parts, ConcatenateQualityTags)

                parts.none { it.valueType == TagValueType.NonSequence } ->
                    FunctionTagComputation(TagValueType.Sequence, parts, ConcatenateSequenceTags)

                else -> throw ValidationException("Only sequences can be concatenated", false)
            }
        }
    }

    /** Integer operations, applied from left to right over the inputs (e.g. minus of 7, 2, 1 is 4). */
    enum class ArithmeticOperator(val apply: (Long, Long) -> Long) {
        @JsonProperty("plus")
        Plus(Long::plus),

        @JsonProperty("minus")
        Minus(Long::minus),

        @JsonProperty("times")
        Times(Long::times),

        /** Integer division, rounding toward zero. */
        @JsonProperty("div")
        Div(Long::div)
    }

    /**
     * The operator applied to the inputs read as integers: long values, or non-sequence values whose
     * text is an integer (e.g. a number taken from the read header).
     */
    data class GTNArithmetic(
        @JsonProperty("operator") val operator: ArithmeticOperator,
        @JsonProperty("inputs") val inputs: List<GTN>
    ) : GTN {
        @get:JsonIgnore
        val action: (Array<Rank?>) -> Long
            get() = { values ->
                values
                    .map { requireNotNull(it) { "No value for an input of $operator" }.toString().toLong() }
                    .reduce(operator.apply)
            }

        override fun computation(tags: TagsInfo): TagComputation {
            if (inputs.isEmpty())
                throw ValidationException("Arithmetic $operator needs at least one input", false)
            val parts = inputs.map { it.computation(tags) }
            if (parts.any { it.valueType != TagValueType.NonSequence })
                throw ValidationException("Arithmetic $operator can't take sequences", false)
            return ArithmeticTagComputation(parts, this)
        }
    }

    /**
     * The input tags less those a step used, but for the used ones listed in keepTags; throws
     * IllegalArgumentException if keepTags names a tag the step did not use.
     */
    private fun keptTags(input: TagsInfo, used: Collection<String>, keepTags: List<String>): List<TagInfo> {
        require(used.containsAll(keepTags), KeepTagsUnusedMessage)
        return input.filter { it.name !in used || it.name in keepTags }
    }

    /**
     * Adds the tag [tagName] computed by [value]; a tag of the same name is replaced. Its type is
     * [tagType], or else the one the name implies (e.g. CELL), or else Technical. The tags the value
     * is computed from are dropped but for those in [keepTags].
     */
    data class GenerateTag(
        @JsonProperty("name") override val name: String,
        @JsonProperty("tagName") val tagName: String,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("tagType") val tagType: TagType? = null,
        @JsonProperty("value") val value: GTN,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("keepTags") val keepTags: List<String> = emptyList()
    ) : TagTransformationStep {
        override fun createTransformer(inputTagsInfo: TagsInfo): TagTransformer {
            val computation = value.computation(inputTagsInfo)
            val newTag = TagInfo(typeOf(tagName, tagType), computation.valueType, tagName, -1)
            val kept = keptTags(inputTagsInfo, computation.tagNames, keepTags)
            val output = layout(kept.filter { it.name != tagName } + newTag)
            val indexMap = IntArray(output.size) { i ->
                if (output[i].name == tagName) -1 else inputTagsInfo[output[i].name].index
            }
            return IndexedTagTransformer(
                TagsInfo(0, output),
                output.indexOfFirst { it.name == tagName },
                computation,
                indexMap
            )
        }
    }

    /**
     * Maps the values of [matchTags] to the values of [newTags] by [rules]. A read passes when each
     * match tag equals the value of that tag in some rule (sequences may differ from it by up to
     * [maxMismatches] substitutions, the closest value winning, none if two are as close) and those
     * values together are the `from` of a rule; it gets the `to` of that rule as its new tags (string
     * values). The match tags are dropped but for those in [keepTags]; a new tag replaces an input
     * tag of the same name.
     */
    data class MapTags(
        @JsonProperty("name") override val name: String,
        @JsonProperty("matchTags") val matchTags: List<String>,
        @JsonProperty("newTags") val newTags: List<String>,
        @JsonProperty("rules") val rules: List<Rule>,
        @JsonProperty("maxMismatches") val maxMismatches: Int = 0,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("keepTags") val keepTags: List<String> = emptyList()
    ) : TagTransformationStep {
        /** Reads whose match tags have the values [from] get the new tag values [to]. */
        data class Rule(
            @JsonProperty("from") val from: List<String>,
            @JsonProperty("to") val to: List<String>
        )

        /** Counts of one transformer, safe to update from several threads. */
        class MapTagsCounters(targets: Int, matchers: Int) {
            val totalCount = AtomicLong()
            val passedCount = AtomicLong()

            /** Reads passed with at least one inexact match. */
            val inexactCount = AtomicLong()

            /** Reads whose matched values are the `from` of no rule. */
            val unmatchedCount = AtomicLong()

            /** Reads passed by each rule. */
            val targetCounts = AtomicLongArray(targets)
            val matcherCounters = List(matchers) { MatcherCounters() }
        }

        class MatcherCounters {
            val matchCount = AtomicLong()
            val inexactCount = AtomicLong()
            val missCount = AtomicLong()
        }

        /**
         * Finds the value of one match tag among [values] (the distinct values of that tag in the
         * rules): its index if equal, -2 - index if it is the single closest sequence within
         * [maxMismatches], else -1.
         *
         * @param index position of the tag in the input values
         */
        class TagMatcher(
            val name: String,
            val index: Int,
            val valueType: TagValueType,
            values: List<String>,
            private val maxMismatches: Int
        ) {
            private val sequences: List<NucleotideSequence>? =
                if (valueType == TagValueType.NonSequence) null else values.map { NucleotideSequence(it) }

            /** The distinct values, as written in the tag values' text. */
            private val keys: List<String> = (sequences?.map { it.toString() } ?: values).distinct()

            /** Index of each value by its text; -1 for others. */
            val valueIndices = TObjectIntHashMap<String>(keys.size * 2 + 1, 0.5f, -1).apply {
                keys.forEachIndexed { i, key -> put(key, i) }
            }

            private val keySequences = sequences?.let { keys.map { NucleotideSequence(it) } }

            /** The index of a value as written in a rule. */
            fun indexOf(value: String): Int =
                valueIndices.get(if (sequences == null) value else NucleotideSequence(value).toString())

            fun match(sequence: NucleotideSequence): Int {
                val exact = valueIndices.get(sequence.toString())
                if (exact != -1 || maxMismatches == 0 || keySequences == null) return exact
                var best = -1
                var bestDistance = maxMismatches + 1
                var tie = false
                keySequences.forEachIndexed { i, key ->
                    if (key.size() != sequence.size()) return@forEachIndexed
                    val distance = (0 until key.size()).count { key.codeAt(it) != sequence.codeAt(it) }
                    if (distance < bestDistance) {
                        best = i
                        bestDistance = distance
                        tie = false
                    } else if (distance == bestDistance && best != -1)
                        tie = true
                }
                return if (best == -1 || tie) -1 else -2 - best
            }
        }

        /**
         * Sees the input values, the value index chosen for each match tag and the output values;
         * fills its part of the output, or returns false to drop the read.
         */
        fun interface TagFilter {
            fun apply(values: Array<Rank?>, mins: IntArray, newTags: Array<Rank?>): Boolean
        }

        override fun createTransformer(inputTagsInfo: TagsInfo): TagTransformer {
            rules.forEach {
                if (it.from.size != matchTags.size || it.to.size != newTags.size)
                    throw ValidationException(
                        "$name: rule $it must have ${matchTags.size} values to match and ${newTags.size} new values",
                        false
                    )
            }
            val matchers = matchTags.mapIndexed { column, tagName ->
                val tag = inputTagsInfo[tagName]
                TagMatcher(tagName, tag.index, tag.valueType, rules.map { it.from[column] }, maxMismatches)
            }
            val kept = keptTags(inputTagsInfo, matchTags, keepTags).filter { it.name !in newTags }
            val infos = layout(
                kept + newTags.map { TagInfo(typeOf(it), TagValueType.NonSequence, it, -1) }
            ).toTypedArray()
            val outputIndex = infos.associate { it.name to it.index }

            val targetTags = TIntObjectHashMap<MutableList<Rank>>()
            val ruleByValues = HashMap<List<Int>, Int>()
            rules.forEachIndexed { ix, rule ->
                targetTags.put(ix, rule.to.map<String, Rank> { StringTagValue(it) }.toMutableList())
                val key = rule.from.mapIndexed { column, value -> matchers[column].indexOf(value) }
                if (ruleByValues.put(key, ix) != null)
                    throw ValidationException("$name: more than one rule for ${rule.from}", false)
            }

            val stats = MapTagsCounters(rules.size, matchers.size)
            val newTagIndices = newTags.map { outputIndex.getValue(it) }
            val keptIndices = kept.map { it.index to outputIndex.getValue(it.name) }
            val filters = listOf(
                TagFilter { _, mins, newValues ->
                    val ix = ruleByValues[mins.asList()]
                    if (ix == null) {
                        stats.unmatchedCount.incrementAndGet()
                        false
                    } else {
                        stats.targetCounts.incrementAndGet(ix)
                        targetTags[ix].forEachIndexed { i, value -> newValues[newTagIndices[i]] = value }
                        true
                    }
                },
                TagFilter { values, _, newValues ->
                    keptIndices.forEach { (from, to) -> newValues[to] = values[from] }
                    true
                }
            )
            return MapTagsTransformer(infos, stats, this, rules.size, targetTags, matchers, filters)
        }
    }

    /**
     * Counts of a [MapTags] step: reads seen, passed, passed with an inexact match, and with no rule
     * for their values; reads of each rule ([targetStats]) and the matchers that missed
     * ([matcherStats]).
     */
    @JsonTypeName("mapTags")
    data class MapTagsReport(
        @JsonProperty("transformerName") override val transformerName: String,
        @JsonProperty("totalCount") val totalCount: Long,
        @JsonProperty("passedCount") val passedCount: Long,
        @JsonProperty("inexactCount") val inexactCount: Long,
        @JsonProperty("unmatchedCount") val unmatchedCount: Long,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("targetStats") val targetStats: List<TargetStat>?,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("matcherStats") val matcherStats: List<MatcherStat>?
    ) : TagTransformerReport {
        /** Reads that got the new tag values [tags]. */
        data class TargetStat(
            @JsonProperty("matchCount") val matchCount: Long,
            @JsonProperty("tags") val tags: List<String>
        )

        data class MatcherStat(
            @JsonProperty("name") val name: String,
            @JsonProperty("matchCount") val matchCount: Long,
            @JsonProperty("inexactCount") val inexactCount: Long,
            @JsonProperty("missCount") val missCount: Long
        )

        /** The counts, then the rules by reads, most first. */
        override fun writeReport(formats: Formats) {
            formats.add("$transformerName: reads processed", totalCount)
            formats.add("Passed", passedCount, totalCount)
            formats.add("Passed with inexact matches", inexactCount, totalCount)
            formats.add("Matched values not in any rule", unmatchedCount, totalCount)
            matcherStats?.forEach { formats.add("Not matched by ${it.name}", it.missCount, totalCount) }
            targetStats?.sortedWith(TargetStatMatchCountComparator())?.forEach {
                formats.add(it.tags.joinToString(" "), it.matchCount, totalCount)
            }
        }
    }
}
