package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty

/** Accepts or drops a group by the values of [metrics], judged by [operator]. */
data class GroupPredicate(
    @JsonProperty("metrics") val metrics: List<GroupMetric>,
    @JsonProperty("operator") val operator: GroupFilterOperator
) : KeyedFilterNode {
    override val expectedSorting: List<String>
        get() = commonSortingExpectations(metrics)

    override val requiredSequences: List<String>
        get() = commonSequenceRequirements(metrics)
}

/**
 * The grouping all [nodes] can work with: the longest of their expected groupings, of which every
 * other one must be a prefix.
 */
fun commonSortingExpectations(nodes: List<KeyedFilterNode>): List<String> {
    var longest = emptyList<String>()
    for (node in nodes) {
        val sorting = node.expectedSorting
        val (short, long) = if (sorting.size <= longest.size) sorting to longest else longest to sorting
        require(long.subList(0, short.size) == short) { "Incompatible groupings: $longest and $sorting" }
        longest = long
    }
    return longest
}

/** The sequences any of [nodes] reads, each once. */
fun commonSequenceRequirements(nodes: List<KeyedFilterNode>): List<String> =
    nodes.flatMap { it.requiredSequences }.distinct()
