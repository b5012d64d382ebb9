/*
 * Splits clones into per-cell groups using the cell keys that each tag tuple yields through
 * groupId. groupClones first runs partitionClones, which separates assemblable clones and
 * cross-contaminated clones from the rest. Within the rest, it cuts each clone's tag counts by
 * whether their cell keys may be split. The splittable parts go to groupByCells, which clusters
 * cell keys whose clone sets nest and emits one recounted copy of a clone per cluster. Every stage
 * reports through the shared progress object and records statistics in the report builder that
 * buildReport reads.
 */
package com.fentatro.qc

import cc.redberry.pipe.util.filter
import cc.redberry.pipe.util.forEach
import com.fentatro.app.ValidationException
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.CloneGrouperBase
import com.fentatro.search.CountingPorts
import com.fentatro.search.GroupableClone
import com.fentatro.search.Rank
import com.fentatro.search.TagCountBuilder
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingParams
import com.fentatro.valrevo.clonegrouping.BaseSingleCellGroupingReport
import com.fentatro.valrevo.clonegrouping.CellType
import com.fentatro.valrevo.clonegrouping.CloneGrouperReport
import com.fentatro.valrevo.util.VJPair
import com.fentatro.util.CanReportProgressAndStage
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.ProgressByCounter
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature

/**
 * Clones from the cell grouping get their non-negative cluster index as group, merged multi-cell
 * clones get -2 and cross-contaminated clones get -3, as set in groupClones.
 */
class SingleCellCloneGrouper<Clone : GroupableClone<Clone>> private constructor(
    private val params: BaseSingleCellGroupingParams,
    tagsInfo: TagsInfo,
    assembleFeatures: Array<GeneFeature>,
    private val progress: ProgressAndStage
) : CloneGrouperBase<Clone>(tagsInfo, assembleFeatures), CanReportProgressAndStage by progress {
    /**
     * Starts a fresh progress tracker in the Initialization stage; the class delegates its
     * progress reporting to this tracker.
     */
    constructor(
        params: BaseSingleCellGroupingParams,
        tagsInfo: TagsInfo,
        assembleFeatures: Array<GeneFeature>
    ) : this(params, tagsInfo, assembleFeatures, ProgressAndStage("Initialization"))

    /**
     * Accumulates totals, group registrations and intersecting-cell events over the run;
     * buildReport reads it.
     */
    private val report = BaseSingleCellGroupingReport.Builder()
    /**
     * A cell key whose remaining clones carry a single chain from this set is kept unsplit in the
     * third pass of partitionClones.
     */
    private val chains = setOf(Chains.IGK, Chains.IGL, Chains.TRA)

    override fun groupClones(clones: List<Clone>): List<Clone> {
        // Clone ids must be distinct, because the multi-cell clones are merged by id below.
        ValidationException.requireDistinct(
            clones.map { it.id }
        ) { "Clone ids are not uniq, can't use this version of the algorithm" }

        report.totalClonotypes = clones.size.toLong()
        val groupingResults = partitionClones(clones)

        report.processedClones = groupingResults.groupable.size.toLong()
        val groupedByCells = groupByCells(groupingResults.groupable)
        // Entries sharing an id become one clone whose tag counts are the sum of all their counts,
        // keeping the first entry's other data.
        val groupedByClones = groupingResults.multiCell.groupBy { it.id }.map { (_, cells) ->
            val f = TagCountBuilder()
            cells.forEach {
                f.addAll(it.tags)
            }
            val c = f.build()
            cells.first().withGroup(-2).withCount(c)
        }
        val filtered = groupingResults.filtered.map { it.withGroup(-3) }
        progress.finish()
        // The output lists the cell-grouped clones first, then the merged ones, then the filtered
        // ones.
        return groupedByCells + groupedByClones + filtered
    }

    /**
     * Holds the three outputs of partitionClones: clone parts to group by cells,
     * cross-contaminated clones, and clone parts plus assemblable clones that are kept as they
     * are.
     */
    private inner class GroupingResult(
        val groupable: List<Clone>,
        val filtered: List<Clone>,
        val multiCell: List<Clone>
    )

    // Splits clones into ones to group by cells, cross-contaminated ones and ones that are merged by clone id
    private fun partitionClones(clones: List<Clone>): GroupingResult {
        val assemblable = mutableSetOf<Clone>()
        // cell key => clones
        val chainGroups = LinkedHashMap<List<Any?>, MutableSet<Clone>>()
        val passedReadThreshold = mutableSetOf<Clone>()

        // 1st pass: separate assemblable clones, index the rest by their cell keys
        CountingPorts.fromCollection(clones).withProgressStage(progress, "Filtering clones 1 of 4").forEach { clone ->
            if (isAssemblable(clone)) {
                // Assemblable clones skip every filter and go straight to the multi-cell result.
                assemblable += clone
            } else {
                // redistribute clone to per-chain-group sets
                passedReadThreshold += clone
                // A clone is added once per distinct cell key, so one clone can sit in several key
                // groups.
                clone.tags.tuples()
                    .map {
                        it.groupId()
                    }
                    .distinct()
                    .forEach { chainGroup ->
                        chainGroups.computeIfAbsent(chainGroup) { mutableSetOf() }.add(clone)
                    }
            }
        }

        val filteredClonesFromChainGroups = mutableSetOf<Clone>()

        // 2nd pass: cross-contamination filter.
        // A clone is filtered if the other clones sharing its cell keys carry too many different V/J pairs.
        val sortedPassedReadThresholdClonesWithVJGroups = passedReadThreshold
            .map {
                // These are the distinct cell keys of the clone; the comparator then puts clones
                // with the most keys first.
                val vjs = it.tags.tuples().map { group ->
                    group.groupId()
                }.distinct()
                it to vjs
            }.sortedWith(GroupSizeComparator())

        /**
         * Order matters here. A clone filtered in this pass is left out of the contaminant sets of
         * every clone checked after it. The clone itself and already filtered clones are also left
         * out, and each lookup hits a key indexed for this clone in the first pass.
         */
        CountingPorts.fromCollection(sortedPassedReadThresholdClonesWithVJGroups).withProgressStage(progress, "Filtering clones 2 of 4")
            .forEach { (clone, cellKeys) ->
                cellKeys
                    .flatMap { key ->
                        chainGroups[key]!! - clone - filteredClonesFromChainGroups
                    }
                    .map { contaminantClone ->
                        VJPair(contaminantClone.vjGenes.v.name, contaminantClone.vjGenes.j.name)
                    }
                    .distinct()
                    .size
                    .let { numberOfDifferentVJs ->
                        if (numberOfDifferentVJs + 1 > params.maxDifferentVJPairsPerGroup) {
                            // The clone's own pair counts as one more. With a limit of 2 and
                            // contaminants carrying (V1,J1) and (V2,J1), 2 + 1 = 3 exceeds 2 and
                            // the clone is filtered, even if its own pair equals one of them.
                            filteredClonesFromChainGroups += clone
                        }
                    }
            }

        report.detectedCrossContamination = filteredClonesFromChainGroups.size.toLong()

        val doNotSplitChainTo = mutableSetOf<List<Any?>>()

        // 3rd pass: cell keys whose remaining clones don't form a valid cell are not split
        CountingPorts.fromCollection(chainGroups.entries).withProgressStage(progress, "Filtering clones 3 of 4").forEach { (chainGroup, cloneGroup) ->
            val rest = cloneGroup - filteredClonesFromChainGroups
            // One entry per remaining clone, so repeated chains each count toward the chain limit.
            val cellType = rest.map { it.chains }
            // A key stays unsplit if its clones carry more chains than allowed, form a combination
            // CellType rejects, or carry just one chain from the set above; a key left with a
            // single IGK clone, for example, stays unsplit.
            if (
                cellType.size > params.maxCountOfChainsInACell ||
                !CellType.isValid(cellType) ||
                (cellType.size == 1 && cellType.first() in chains)
            ) {
                doNotSplitChainTo += chainGroup
            }
        }

        // 4th pass: split feature maps of non-filtered clones by whether their cell keys may be split
        val clonesOverlappingOverNonFilteredData = mutableListOf<Clone>()
        val clonesOverlappingOverFilteredChainGroups = mutableListOf<Clone>()

        /**
         * Filtered clones drop out here and reach the result only through the filtered list.
         */
        CountingPorts.fromCollection(passedReadThreshold)
            .withProgressStage(progress, "Filtering clones 4 of 4")
            .filter { clone -> clone !in filteredClonesFromChainGroups }
            .forEach { clone ->
                val overlappingClonesFeatureBuilder = TagCountBuilder()
                val nonOverlappingClonesFeatureBuilder = TagCountBuilder()
                // Each tag tuple goes with its count to exactly one builder, so the two partial
                // clones together keep the clone's full counts.
                clone.tags.tuples().forEach { tag ->
                    if (tag.groupId() in doNotSplitChainTo)
                        overlappingClonesFeatureBuilder.add(tag, clone.tags.countOf(tag))
                    else
                        nonOverlappingClonesFeatureBuilder.add(tag, clone.tags.countOf(tag))
                }
                // A clone whose keys are all splittable or all unsplittable yields one partial
                // clone; a mixed clone yields one in each list.
                if (nonOverlappingClonesFeatureBuilder.content.isNotEmpty())
                    clonesOverlappingOverNonFilteredData += clone.withCount(nonOverlappingClonesFeatureBuilder.build())
                if (overlappingClonesFeatureBuilder.content.isNotEmpty())
                    clonesOverlappingOverFilteredChainGroups += clone.withCount(overlappingClonesFeatureBuilder.build())
            }

        return GroupingResult(
            clonesOverlappingOverNonFilteredData,
            filteredClonesFromChainGroups.toList(),
            clonesOverlappingOverFilteredChainGroups + assemblable
        )
    }

    // Groups clones by cell keys and makes a copy of each clone for every cell group it belongs to
    private fun groupByCells(clones: List<Clone>): List<Clone> {
        // cell key => indices of clones
        val groupingCounter = ProgressByCounter(clones.size.toLong())
        progress.delegate("Grouping clonotypes by cells", groupingCounter)
        val cellCandidates1: MutableMap<List<Rank>, MutableList<Int>> = groupingCounter.use { counter ->
            val map = mutableMapOf<List<Rank>, MutableList<Int>>()
            // Indices are appended in clone order and each clone adds itself once per distinct
            // key, so each list is ascending and has no repeats.
            clones.forEachIndexed { index, clone ->
                clone.tags.tuples()
                    .map { it.groupId() }
                    .distinct()
                    .forEach { chain ->
                        map.computeIfAbsent(chain) { mutableListOf() }.add(index)
                    }
                counter.advance()
            }
            map
        }

        // The clustering below depends on this order, since an earlier candidate becomes the pivot
        // for later ones.
        val cellCandidates = cellCandidates1.entries.sortedWith(CellCandidatesComparator())

        // -1 marks a candidate not yet in a cluster; any other value is the cluster index.
        val groupCentroids = IntArray(cellCandidates.size) { -1 }

        // O(N^2) in worst case
        val cellsCounter = ProgressByCounter(cellCandidates.size.toLong())
        progress.delegate("Grouping cells", cellsCounter)
        cellsCounter.use { counter ->
            var partitionCounter = 0
            // Greedy clustering: each still unassigned candidate opens a new cluster and absorbs
            // every later unassigned candidate whose clone indices equal or lie within its own.
            for (i in cellCandidates.indices) {
                if (groupCentroids[i] != -1)
                    continue
                val cluster = partitionCounter++.also { cluster ->
                    groupCentroids[i] = cluster
                }
                val pivot = cellCandidates[i].value
                for (j in (i + 1) until cellCandidates.size) {
                    if (groupCentroids[j] != -1)
                        continue
                    val query = cellCandidates[j].value
                    if (pivot != query) {
                        // Pivot [0, 1, 2] absorbs [1, 2]; [2, 5] only overlaps, so it is reported
                        // and later opens or joins another cluster.
                        if (pivot.containsAll(query)) {
                            groupCentroids[j] = cluster
                        } else if (pivot.intersect(query).isNotEmpty()) {
                            report.onCellsIntersect(
                                cellCandidates[i].key, cellCandidates[i].value,
                                cellCandidates[j].key, cellCandidates[j].value
                            )
                        }
                    } else {
                        // Equal clone lists join the cluster as well.
                        groupCentroids[j] = cluster
                    }
                }
                counter.advance()
            }
        }

        // Builds three maps: cluster to its cell keys, cluster to clone indices, and clone index
        // to the clusters holding it.
        val baseClusterCells = mutableMapOf<Int, MutableSet<List<Any?>>>()
        val baseClustersToCloneIndices: MutableMap<Int, MutableSet<Int>> = mutableMapOf()
        val clonesTobasCluster: MutableMap<Int, MutableSet<Int>> = mutableMapOf()
        cellCandidates.indices.forEach { i ->
            val cluster = groupCentroids[i]
            baseClusterCells.computeIfAbsent(cluster) { mutableSetOf() }.add(cellCandidates[i].key)
            cellCandidates[i].value.forEach {
                clonesTobasCluster.computeIfAbsent(it) { mutableSetOf() }.add(cluster)
                baseClustersToCloneIndices.computeIfAbsent(cluster) { mutableSetOf() }.add(it)
            }
        }

        // report
        baseClustersToCloneIndices.forEach { (_, clusterCloneIndices) ->
            report.registerGroup(clusterCloneIndices.map { clones[it] })
        }

        // partitionClones passes on only non-empty parts, so every clone has a key and must reach
        // some cluster; the check fails otherwise.
        check(clonesTobasCluster.size == clones.size)

        // Recalculating assembled clones
        val recalculated = mutableListOf<Clone>()
        val recalculationCounter = ProgressByCounter(clones.size.toLong())
        progress.delegate("Recalculating clones", recalculationCounter)
        recalculationCounter.use { counter ->
            for ((cloneIndex, baseClusters) in clonesTobasCluster) {
                val clone = clones[cloneIndex]
                // A clone in several clusters is emitted once per cluster, each copy keeping only
                // the tags whose cell keys belong to that cluster.
                for (baseClusterIndex in baseClusters) {
                    val feature = TagCountBuilder()
                    val cells = baseClusterCells[baseClusterIndex]!!
                    clone.tags.tuples()
                        .forEach { tag ->
                            if (tag.groupId() in cells)
                                feature.add(tag, clone.tags.countOf(tag))
                        }
                    // The clone reached this cluster through one of its own keys, so at least one
                    // tag matches.
                    check(feature.content.isNotEmpty())
                    recalculated += clone.withGroup(baseClusterIndex).withCount(feature.build())
                }
                counter.advance()
            }
        }
        return recalculated
    }

    /**
     * Builds the report from the statistics that groupClones gathered.
     */
    override fun buildReport(): CloneGrouperReport = report.buildReport()
}
