package com.fentatro.search

import com.fentatro.mitool.tag.TagsInfo
import io.lorvivel.core.GeneFeature

/**
 * An export argument ("-vGene", "-nFeature CDR3", ...). Lower [priority] goes first in the help
 * and in the default column order.
 */
abstract class CmdArgSpec {
    abstract val priority: Int
    abstract val cmdArgName: String
    abstract val description: String
    /** Why the argument is deprecated; null when it is not. */
    open val deprecation: String? = null
    /** How many values the argument takes. */
    abstract val arity: IntRange
}

/**
 * An export argument that parses its values and makes the column for them.
 */
abstract class AnalysisRecordState : CmdArgSpec() {
    /** Throws on values the argument can't take. */
    abstract fun tryParseArgs(args: List<String>)

    abstract fun create(ph: AnalysisContext, args: List<String>): ColumnDescriptor<*>

    /** Names the values in the help, e.g. "<gene_feature>". */
    abstract fun placeholder(): String

    abstract fun getCompletionCandidates(): Iterable<String>
}

/**
 * What is known of the exported data when the columns are made: its tags, and the gene features
 * the columns ask the reader to provide.
 */
class AnalysisContext(val tagsInfo: TagsInfo) {
    val requiredFeatures: MutableSet<GeneFeature> = LinkedHashSet()
}
