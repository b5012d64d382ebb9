package com.fentatro.search

import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingParams
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingReport
import com.fentatro.valrevo.clonegrouping.CloneGrouperReport
import io.lorvivel.core.GeneFeature

/**
 * Groups clones by the exact set of clones each cell holds. Cells with more than
 * [BaseSingleCellGroupingParams.maxCountOfChainsInACell] clones of one chain are left out, as are
 * sets of more than [BaseSingleCellGroupingParams.maxDifferentVJPairsPerGroup] VJ/VDJ pairs. A
 * clone in several groups is split per group (that counts as cross contamination); a clone in
 * none gets the dangling group id -2.
 */
class BaseSingleCellCloneGrouper<T : GroupableClone<T>>(
    private val params: BaseSingleCellGroupingParams,
    tagsInfo: TagsInfo,
    assembleFeatures: Array<GeneFeature>
) : CloneGrouperBase<T>(tagsInfo, assembleFeatures) {
    private val report = BaseSingleCellGroupingReport.Builder()

    override fun groupClones(list: List<T>): List<T> {
        val cellToClones = LinkedHashMap<List<Rank>, MutableSet<T>>()
        for (clone in list)
            for (tuple in clone.tags.tuples())
                cellToClones.getOrPut(tuple.groupId()) { LinkedHashSet() } += clone

        val keptCells = cellToClones.filterValues { clones ->
            clones.groupingBy { it.chains }.eachCount().values.all { it <= params.maxCountOfChainsInACell }
        }
        report.totalClonotypes = list.size.toLong()
        report.processedClones = keptCells.values.flatten().distinctBy { it.id }.size.toLong()

        // cells holding the same clones form one group
        val cellsByCloneSet = keptCells.entries
            .groupBy({ it.value.map { clone -> clone.id }.toSortedSet() }, { it.key })
            .filterKeys { it.size <= 2 * params.maxDifferentVJPairsPerGroup }
        val clonesById = list.associateBy { it.id }

        val groupsOfClone = HashMap<Int, MutableList<Pair<Int, Set<List<Rank>>>>>()
        var groupId = 0
        for ((cloneIds, cells) in cellsByCloneSet) {
            val id = groupId++
            report.registerGroup(cloneIds.map { clonesById.getValue(it) })
            for (cloneId in cloneIds)
                groupsOfClone.getOrPut(cloneId) { mutableListOf() } += id to cells.toSet()
        }

        // groups that share a clone intersect
        val groupKeys = cellsByCloneSet.entries.toList()
        for (a in groupKeys.indices)
            for (b in a + 1 until groupKeys.size)
                if (groupKeys[a].key.any { it in groupKeys[b].key })
                    report.onCellsIntersect(
                        groupKeys[a].value.first(), groupKeys[a].key,
                        groupKeys[b].value.first(), groupKeys[b].key
                    )
        report.detectedCrossContamination = groupsOfClone.values.count { it.size > 1 }.toLong()

        return list.flatMap { clone ->
            val groups = groupsOfClone[clone.id] ?: return@flatMap listOf(clone.withGroup(-2))
            groups.map { (id, cells) ->
                val tags = clone.tags.tuples()
                    .filter { it.groupId() in cells }
                    .fold(TagCountBuilder()) { acc, tag -> acc.add(tag, clone.tags.countOf(tag)) }
                    .build()
                clone.withGroup(id).withCount(tags)
            }
        }
    }

    override fun buildReport(): CloneGrouperReport = report.buildReport()
}
