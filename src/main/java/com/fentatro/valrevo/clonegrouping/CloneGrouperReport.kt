/*
 * Summarizes clone groups by their chain composition and writes the result as report rows. A
 * Builder collects counts through registerGroup, possibly from several threads, and a subclass's
 * buildReport turns them into the abstract statistics. Group totals, invalid groups and repeated
 * chain types are all derived from groupsCountPerGroup and clonesCountPerGroup. Jackson records
 * the subtype name under "type", and the derived getters are kept out of serialization with
 * JsonIgnore.
 */
package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.search.Formats
import com.fentatro.search.GroupableClone
import com.fentatro.util.Report
import io.lorvivel.core.Chains
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.LongAdder

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
sealed class CloneGrouperReport : Report {
    abstract val totalClonotypes: Long
    abstract val groupsFormedByOneClone: Long
    abstract val uniqClonotypesInGroups: Long

    abstract val groupsCountPerGroup: List<GroupStats>
    abstract val clonesCountPerGroup: List<GroupStats>

    @JsonIgnore
    fun getNumberOfGroups(): Long = groupsCountPerGroup.sumOf { it.count }

    @JsonIgnore
    fun getTotalClonesInGroups(): Long = clonesCountPerGroup.sumOf { it.count }

    @JsonIgnore
    fun getGroupsWithMoreThanTwoChainOfTheSameType() =
        groupsCountPerGroup.filter { group ->
            group.chains.groupingBy { it }.eachCount().values.any { it > 2 }
        }

    @JsonIgnore
    fun getInvalidGroups() = groupsCountPerGroup.filter { !CellType.isValid(it.chains) }

    /**
     * Property forms of the getters above for Kotlin callers; their JVM names differ from the
     * getters', so Jackson sees neither of them as a property.
     */
    val numberOfGroups: Long
        @JvmName("numberOfGroupsValue") get() = getNumberOfGroups()

    val totalClonesInGroups: Long
        @JvmName("totalClonesInGroupsValue") get() = getTotalClonesInGroups()

    val invalidGroups: List<GroupStats>
        @JvmName("invalidGroupsValue") get() = getInvalidGroups()

    val groupsWithMoreThanTwoChainOfTheSameType: List<GroupStats>
        @JvmName("groupsWithMoreThanTwoChainOfTheSameTypeValue") get() = getGroupsWithMoreThanTwoChainOfTheSameType()

    override fun writeReport(formats: Formats) {
        formats.row("Number of groups", getNumberOfGroups())
        // Each count is passed together with the number of groups as its total.
        formats.row("Groups with incompatible chains", getInvalidGroups().sumOf { it.count }, getNumberOfGroups())
        formats.row("Groups with more than two chains of the same type", getGroupsWithMoreThanTwoChainOfTheSameType().sumOf { it.count }, getNumberOfGroups())

        if (getInvalidGroups().isNotEmpty()) {
            AbstractPresetBundleRaw.ReportSection.write(formats, "Number of invalid groups per type") {
                getInvalidGroups()
                    .sortedByDescending { it.count }
                    .forEach { (chains, number) ->
                        val string = chains.groupingBy { it }.eachCount().toSortedMap()
                            .entries.joinToString(", ") { (k, v) -> "$v $k" }
                        formats.row(String.format("%12s", string), number, getNumberOfGroups())
                    }
            }
        }

        AbstractPresetBundleRaw.ReportSection.write(formats, "Number of groups per type") {
            groupsCountPerGroup
                .filter { CellType.isValid(it.chains) }
                .sortedByDescending { it.count }
                .forEach { (chains, number) ->
                    val string = chains.groupingBy { it }.eachCount().toSortedMap()
                        .entries.joinToString(", ") { (k, v) -> "$v $k" }
                    formats.row(String.format("%12s", string), number, getNumberOfGroups())
                }
        }

        AbstractPresetBundleRaw.ReportSection.write(formats, "Number of clonotypes per group type") {
            clonesCountPerGroup
                .sortedByDescending { it.count }
                .forEach { (chains, number) ->
                    val string = chains.groupingBy { it }.eachCount().toSortedMap()
                        .entries.joinToString(", ") { (k, v) -> "$v $k" }
                    // Clone counts are set against the total clones in groups, not the number of
                    // groups.
                    formats.row(String.format("%12s", string), number, getTotalClonesInGroups())
                }
        }

        formats.row("Number of groups formed only by one clone", groupsFormedByOneClone)
        formats.row("Clones in a groups with at least two clones", uniqClonotypesInGroups, totalClonotypes)
    }

    data class GroupStats(val chains: List<Chains>, val count: Long)

    abstract class Builder {
        /**
         * Keys are sorted chain lists, so groups holding the same chains in any order share one
         * counter. Concurrent maps and LongAdder let registerGroup run on several threads at once.
         */
        protected val clonesCountPerGroupType = ConcurrentHashMap<List<Chains>, LongAdder>()
        protected val groupsCountPerGroupType = ConcurrentHashMap<List<Chains>, LongAdder>()
        protected val uniqClonesInGroups: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>()
        protected val groupsFormedByOneClone = LongAdder()

        fun registerGroup(group: List<GroupableClone<*>>) {
            // Drops repeated ids, so the branch below is chosen by the number of distinct clones.
            val uniqGroup = group.distinctBy { it.id }
            val groupChains = uniqGroup.map { it.chains }
            // An empty group also reaches the else branch and registers an empty composition with
            // zero clones.
            when (groupChains.size) {
                // Counts the group once, however many entries share the single id.
                1 -> groupsFormedByOneClone.increment()
                else -> {
                    groupsCountPerGroupType
                        .computeIfAbsent(groupChains.sorted()) { LongAdder() }
                        .increment()
                    clonesCountPerGroupType
                        .computeIfAbsent((groupChains.sorted())) { LongAdder() }
                        .add(group.size.toLong())
                    uniqClonesInGroups.addAll(group.map { it.id })
                }
            }
        }

        abstract fun buildReport(): CloneGrouperReport
    }
}
