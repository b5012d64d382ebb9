/*
 * Splits single-cell clones into groups whose members share cell barcodes, and returns one copy of
 * each clone per group it joined, each copy carrying only the tags of that group's cells.
 * groupClones drives the pipeline. parseInput builds a Partition of clone-to-cell and
 * cell-to-clone maps. formGroups greedily carves groups out of it and detaches each group's cells
 * from its clones, followed by optional overlap of non-functional clones, splitting by groups and
 * classification of leftovers. Partition is mutated at each step, so the steps must run in this
 * order, and one report builder and one progress tracker are shared by all of them.
 */
package com.fentatro.search

import com.fentatro.app.logger
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.clonegrouping.CloneGrouperReport
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingParamsByOverlappingCellIds
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingParamsByOverlappingCellIds.ForNonFunctional
import com.fentatro.valrevo.clonegrouping.SingleCellGroupingReportByOverlappingCellIds
import com.fentatro.util.CanReportProgressAndStage
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.ProgressByCounter
import io.lorvivel.core.GeneFeature
import java.util.TreeSet
import kotlin.math.max

/**
 * Groups get non-negative ids from groupCounter. The negative ids -2 and -3 mark clones left
 * outside any group (dangling) or flagged as possible contamination.
 */
public class SingleCellCloneGrouper<Clone : GroupableClone<Clone>> private constructor(
    private val groupingParams: SingleCellGroupingParamsByOverlappingCellIds,
    tagsInfo: TagsInfo,
    assembleFeatures: Array<GeneFeature>,
    private val progress: ProgressAndStage
) : CloneGrouperBase<Clone>(tagsInfo, assembleFeatures), CanReportProgressAndStage {
    /**
     * Filled stage by stage during groupClones; buildReport only builds from whatever the last run
     * wrote here.
     */
    private val report: SingleCellGroupingReportByOverlappingCellIds.Builder = SingleCellGroupingReportByOverlappingCellIds.Builder()
    /**
     * Next group id. It is an instance field that is never reset, so ids keep increasing over
     * repeated groupClones calls on the same grouper.
     */
    private var groupCounter: Int = 0

    /**
     * Starts with a fresh tracker in the Initialization stage; each later stage hands its own
     * counter to it through progress.delegate.
     */
    constructor(
        groupingParams: SingleCellGroupingParamsByOverlappingCellIds,
        tagsInfo: TagsInfo,
        assembleFeatures: Array<GeneFeature>
    ) : this(groupingParams, tagsInfo, assembleFeatures, ProgressAndStage("Initialization"))

    override fun getProgress(): Double = progress.progress

    override fun getStage(): String = progress.stage

    override fun isFinished(): Boolean = progress.isFinished

    /**
     * Returns grouped copies first, then unassigned functional leftovers, then non-functional
     * clones not absorbed into groups. formGroups must run before the reports and
     * assignLeftoverClones, because it detaches grouped cells from clones in partition and those
     * steps read the cells that remain.
     */
    override fun groupClones(list: List<Clone>): List<Clone> {
        val groups = mutableSetOf<Group<Clone>>()
        val partition = parseInput(list)
        groups.addAll(formGroups(partition))

        // Runs right after grouping, while no non-functional clone has yet been merged into a
        // group.
        reportCellDistribution(partition, groups)

        // Group is a data class kept in a set, so enlarging one means removing the old value and
        // adding a copy. The set is the one passed to overlapNonFunctionalWithGroups, so later
        // clones there see the enlarged group.
        fun addOverlappingNonFunctionalCloneToGroup(group: Group<Clone>, clone: Clone) {
            groups.remove(group)
            groups.add(
                group.copy(clones = group.clones + clone)
            )
        }
        // DontProcess returns all non-functional clones untouched. ProcessWithFunctional yields
        // nothing here because parseInput already put them in the functional list.
        // OverlapWithFoundGroups returns only those not added to a group.
        val nonFunctionalCollections = when (groupingParams.nonFunctional) {
            ForNonFunctional.DontProcess -> {
                partition.cellsOf
            }
            ForNonFunctional.ProcessWithFunctional -> {
                listOf()
            }
            is ForNonFunctional.OverlapWithFoundGroups -> {
                overlapNonFunctionalWithGroups(partition, groups, ::addOverlappingNonFunctionalCloneToGroup)
            }
        }.map {
            // dangling non-functional group id
            it.withGroup(-2)
        }

        // Called after the overlap step, so non-functional clones merged into groups are counted.
        reportGroupStats(groups)

        // Each grouped clone appears once per group it belongs to, plus a -2 copy holding any tags
        // outside all of its groups.
        val results = splitClonesByGroups(groups)

        // Must follow splitClonesByGroups: a functional clone counts as leftover only if its id
        // appears in no split result.
        val leftoverCells = assignLeftoverClones(partition, groups, results)

        // Marks the run finished, which isFinished then reports.
        progress.finish()
        return results + leftoverCells + nonFunctionalCollections
    }

    /**
     * Attaches a non-functional clone to a found group only when exactly one group passes the
     * overlap test. Zero or several matching groups both leave the clone in the returned list.
     */
    private fun overlapNonFunctionalWithGroups(
        partition: Partition,
        groups: Set<Group<Clone>>,
        addOverlappingNonFunctionalCloneToGroup: (group: Group<Clone>, clone: Clone) -> Unit
    ): List<Clone> {
        val mainProgress = ProgressByCounter(partition.cellsOf.size.toLong()).also {
            progress.delegate("Overlapping non functional clones with groups", it)
        }
        val leftovers = mainProgress.use { mainProgress ->
            val processing = groupingParams.nonFunctional as ForNonFunctional.OverlapWithFoundGroups
            partition.cellsOf.fold(mutableListOf<Clone>()) { acc, nonFuncClone ->
                val cellBarcodes = nonFuncClone.tags.tuples()
                    .map { it.groupId() }.toSet()
                // Threshold from the clone's own number of distinct cells. It is combined with the
                // group's threshold by max, so the stricter of the two applies.
                val minOverlapForClone = processing.minOverlapForClone.calculateThreshold(cellBarcodes.size)
                val overlappingGroups = groups.filter { group ->
                    val minOverlap = max(minOverlapForClone, processing.minOverlapForGroup.calculateThreshold(group.cells.size))
                    // A group passes only if the group, the clone and their shared cells each
                    // reach minOverlap. Example: if the thresholds come out as 2 and 3, minOverlap
                    // is 3, so a 5-cell clone sharing 2 cells with a 10-cell group fails.
                    group.cells.size >= minOverlap
                            && cellBarcodes.size >= minOverlap
                            && cellBarcodes.count { it in group.cells } >= minOverlap
                }
                if (overlappingGroups.size == 1) {
                    addOverlappingNonFunctionalCloneToGroup(overlappingGroups.first(), nonFuncClone)
                } else {
                    acc += nonFuncClone
                }
                mainProgress.advance()
                acc
            }
        }
        return leftovers
    }

    /**
     * @return functional clones of [partition] that are absent from [clones]: those that overlap a smaller group
     * from [groups] on enough cells get group id -3, the rest get group id -2
     */
    private fun assignLeftoverClones(
        partition: Partition,
        groups: MutableSet<Group<Clone>>,
        clones: List<Clone>
    ): List<Clone> {
        // Grouped clones are recognised by id, so any split copy marks its source clone as
        // assigned.
        val assignedCloneIds = clones.map { it.id }.toSet()
        // Includes cells that formGroups added to groups as leftovers.
        val usedCells = groups.flatMap { it.cells }.toSet()
        // Splits unassigned functional clones by whether any of their remaining cells, after
        // detachment, lie in some group.
        val (deanglingContamination, danglingNonFunctional) = partition.functional
            .filter { it.id !in assignedCloneIds }
            .partition { clone -> partition.getCellsOf(clone).any { it in usedCells } }
        // Counts distinct remaining cells of the clones that touch no group cell.
        report.cellsNotOverlappedWithFoundGroups = danglingNonFunctional.flatMap { partition.getCellsOf(it) }.distinct().size


        val contaminationAdditional = mutableListOf<Clone>()
        val danglingNonFunctioanalAdditional = mutableListOf<Clone>()
        for (clone in deanglingContamination) {
            val cells = partition.getCellsOf(clone)
            // clones without enough overlap with any smaller group stay dangling
            val biggerThanCloneGroups = groups.filter { it.cells.size < cells.size }
            // Only groups with fewer cells than the clone's remaining cells are tried, and the
            // threshold comes from the group's size. Example: a clone holding A,B,C,D against the
            // 3-cell group {A,B,X} is contamination when the threshold for 3 is at most 2.
            if (biggerThanCloneGroups.any { group ->
                    val threshold = groupingParams.minOverlapForSmaller.calculateThreshold(group.cells.size)
                    group.cells.count { it in cells } >= threshold
                }) {
                contaminationAdditional += clone
            } else {
                danglingNonFunctioanalAdditional += clone
            }
        }
        val danglingNonFunctionalClones = (danglingNonFunctional + danglingNonFunctioanalAdditional).map {
            it.withGroup(-2)
        }
        val contamination = contaminationAdditional.map {
            it.withGroup(-3)
        }
        // Counts clones, not cells.
        report.cloneContamination = contaminationAdditional.size
        val contaminationLeftovers = (contaminationAdditional).flatMap { partition.getCellsOf(it) }.toSet()
        // Group cells that some contamination clone also still holds.
        report.contaminatedCells = usedCells.count { it in contaminationLeftovers }
        // Cells of contamination clones that belong to no group.
        report.cellsNotIncludedBecauseContamination = (contaminationLeftovers - usedCells).size
        // The distributions below only go to debug output and do not change the result.
        if (logger.verbose) {
            val contaminationDistributionByCellsCount = contaminationAdditional.map { partition.getCellsOf(it).size }
                .groupingBy { it }
                .eachCount()
                .entries.sortedWith(IntKeyEntryComparatorA())
            logger.debug { "Possible contamination distribution by cells count" }
            for ((cellsCount, clonesCount) in contaminationDistributionByCellsCount) {
                logger.debug { "$cellsCount: $clonesCount" }
            }
            val danglingNonFunctionalDistributionByCellsCount = danglingNonFunctioanalAdditional.map { partition.getCellsOf(it).size }
                .groupingBy { it }
                .eachCount()
                .entries.sortedWith(IntKeyEntryComparatorB())
            logger.debug { "Leftover not included clones distribution by cells count" }
            for ((cellsCount, clonesCount) in danglingNonFunctionalDistributionByCellsCount) {
                logger.debug { "$cellsCount: $clonesCount" }
            }
            // Covers the clones touching no group cell, unlike the two lists above.
            val notMarkedDangling = danglingNonFunctional.map { partition.getCellsOf(it).size }
                .groupingBy { it }
                .eachCount()
                .entries.sortedWith(IntKeyEntryComparatorC())
            logger.debug { "Not marked dangling clones distribution by cells count" }
            for ((cellsCount, clonesCount) in notMarkedDangling) {
                logger.debug { "$cellsCount: $clonesCount" }
            }
        }

        return danglingNonFunctionalClones + contamination
    }

    /**
     * Counts distinct cells that grouped clones still hold after formGroups detached their group
     * cells, i.e. cells of grouped clones that no group took.
     */
    private fun reportCellDistribution(partition: Partition, groups: Collection<Group<Clone>>) {
        val cellsLeftoverCount = groups.flatMap { it.clones }.flatMap { partition.getCellsOf(it) }.toSet().size
        report.leftoverCellsNotAssignedToGroups = cellsLeftoverCount
        if (logger.verbose) {
            // distinctBy id, since a clone in several groups would otherwise be counted once per
            // group.
            val clones = groups.flatMap { it.clones }.distinctBy { it.id }
            val cellLeftoverDistributionByCloneNumber = clones.map {
                partition.getCellsOf(it).size
            }.filter { it > 0 } // we don't report cells unassigned to clones here
                .groupingBy { it }
                .eachCount()
                .entries.sortedWith(IntKeyEntryComparatorD())
            logger.debug { "Distribution of cells that were left from clones that included in any group" }
            for ((cellsCount, clonesCount) in cellLeftoverDistributionByCloneNumber) {
                logger.debug { "$cellsCount: $clonesCount" }
            }
        }
    }

    /**
     * Inverts groups into a clone-to-groups map, then rebuilds each clone once per group with only
     * the tags whose cell lies in that group, each recounted with the clone's own count for that
     * tag.
     */
    private fun splitClonesByGroups(groups: Set<Group<Clone>>): List<Clone> {
        val mainProgress = ProgressByCounter(groups.size.toLong())
        progress.delegate("Splitting clones by groups", mainProgress)
        return mainProgress.use { mainProgress ->
            groups
                .fold(mutableMapOf<Clone, MutableList<Group<Clone>>>()) { acc, group ->
                    mainProgress.advance()
                    group.clones.forEach { acc.getOrPut(it) { mutableListOf() }.add(group) }
                    acc
                }
                .flatMap { (clone, groups) ->
                    check(groups.flatMap { it.cells }.groupingBy { it }.eachCount().values.none { it > 1 })
                    val groupedClones = groups.map { group ->
                        val tags = clone.tags.tuples()
                            .filter { tags -> tags.let { it.groupId() } in group.cells }
                        // Each group of the clone must hold at least one of the clone's tagged
                        // cells; check throws otherwise.
                        check(tags.isNotEmpty())
                        val countedTags = tags.fold(TagCountBuilder()) { acc, tag ->
                            acc.add(tag, clone.tags.countOf(tag))
                        }.build()
                        clone.withGroup(group.id)
                            .withCount(countedTags)
                    }
                    // Tags in no group's cells go into one extra copy with group -2, so none of
                    // the clone's tags is dropped.
                    val cellsCoveredByAllGroups = groups.flatMap { it.cells }.toSet()
                    val nonFunctionalParts = clone.tags.tuples().filter { cell ->
                        cell.let { it.groupId() } !in cellsCoveredByAllGroups
                    }
                    val danglingNonFunctionalParts = if (nonFunctionalParts.isEmpty()) {
                        // all cells" tags are processed
                        listOf()
                    } else {
                        // some tags are left unprocessed -> add clone with unprocessed tags
                        val countedTags = nonFunctionalParts.fold(TagCountBuilder()) { acc, tag ->
                            acc.add(tag, clone.tags.countOf(tag))
                        }.build()
                        listOf(clone.withGroup(-2).withCount(countedTags))
                    }
                    groupedClones + danglingNonFunctionalParts
                }
        }
    }

    /**
     * Builds groups greedily by repeatedly taking the clone with the most remaining cells as
     * pivot, then optionally hands leftover cells to groups. Every created group is detached from
     * partition, which shrinks the member clones' cell sets and drives the loop to its end.
     */
    private fun formGroups(partition: Partition): Collection<Group<Clone>> {
        val groups = mutableSetOf<Group<Clone>>()

        fun formSingleCloneGroups(
            partition: Partition,
            cloneWithoutParnters: List<Clone>
        ): Set<Clone> {
            // Clones sharing no cell with any other functional clone get a group of all their
            // cells, and detaching leaves them with zero cells.
            val singleCloneGroups = cloneWithoutParnters.map { clone ->
                Group(groupCounter++, setOf(clone), partition.getCellsOf(clone))
                    .also { partition.detachGroup(it) }
            }
            groups.addAll(singleCloneGroups)
            return singleCloneGroups.flatMap { it.clones }.toSet()
        }

        val singleCloneGroupsClones = formSingleCloneGroups(
            partition,
            partition.functional.filter { partition.getClonesSharingCells(it).isEmpty() }
        )


        val clones = kotlin.run {
            // Pivot order: most remaining cells first, ties broken by higher id. The TreeSet
            // treats two pairs as equal exactly when size and id both match, so an entry must be
            // looked up with the clone's currently recorded size.
            val comparator = compareByDescending<Pair<Clone, Int>> { it.second }
                .thenByDescending { it.first.id }
            TreeSet(comparator).also { doubleClones ->
                partition.functional
                    .map { clone -> clone to partition.getCellsOf(clone).size }
                    // clones already put into single-clone groups are not grouped again
                    .filter { (clone, cellsCount) -> cellsCount > 0 && clone !in singleCloneGroupsClones }
                    .let { doubleClones.addAll(it) }
            }
        }
        val mainProgress = ProgressByCounter(clones.size.toLong())
        progress.delegate("Grouping clones", mainProgress)
        mainProgress.use { mainProgress ->
            while (clones.isNotEmpty()) {
                // Takes the clone with the most remaining cells. Its entry stays in the set until
                // it is removed below or resized by detachment.
                val (pivotClone, _) = clones.first()
                mainProgress.advance()

                /**
                 * select all clones that pass both-ways criterion
                 */
                val pivotCloneCells = partition.getCellsOf(pivotClone)
                val sharedClones = partition.getClonesSharingCells(pivotClone)
                // Pivot-side threshold, from the pivot's remaining cells or, when
                // countCellBarcodesWithOneClone is false, from only those that were not unique to
                // one clone when the partition was built.
                val cellsToMatch = groupingParams.minOverlapForSmaller.calculateThreshold(
                    if (groupingParams.countCellBarcodesWithOneClone) {
                        pivotCloneCells.size
                    } else {
                        pivotCloneCells.count {
                            it !in partition.uniqueCells
                        }
                    }
                )
                // A shared clone passes smaller when it both holds and overlaps the pivot on at
                // least cellsToMatch cells. It also passes larger when the pivot covers at least
                // the bigger-side threshold of the cells in its tags.
                val (passingSmaller, passingLarger) = sharedClones
                    .fold(mutableListOf<Clone>() to mutableListOf<Clone>()) { acc, clone ->
                        val clonesCells = partition.getCellsOf(clone)
                        if (clonesCells.size >= cellsToMatch) {
                            val overlappedCells = pivotCloneCells.count { it in clonesCells }
                            if (overlappedCells >= cellsToMatch) {
                                val (passingSmaller, passingLarger) = acc
                                passingSmaller += clone
                                // Built from the clone's tags, so it includes cells already
                                // detached into earlier groups, unlike clonesCells above.
                                val clonesGroupIds = clone.tags.tuples().map { it.groupId() }.toSet()
                                val toMatch = groupingParams.minOverlapForBigger.calculateThreshold(
                                    if (groupingParams.countCellBarcodesWithOneClone) {
                                        clonesGroupIds.size
                                    } else {
                                        clonesGroupIds.count {
                                            it !in partition.uniqueCells
                                        }
                                    }
                                )
                                if (pivotCloneCells.size >= toMatch) {
                                    val overlapped = clonesGroupIds.count {
                                        it in pivotCloneCells
                                    }
                                    if (overlapped >= toMatch) {
                                        passingLarger += clone
                                    }
                                }
                            }
                        }
                        acc
                    }
                // When no clone passes both ways, the pivot forms its own group only if every
                // clone sharing cells with it passed the first test. Otherwise it just leaves the
                // pivot set with its cells still attached, and the leftover steps can pick them
                // up.
                if (passingLarger.isEmpty()) {
                    if (sharedClones.size == passingSmaller.size) {
                        groups += Group(groupCounter++, setOf(pivotClone), pivotCloneCells).also { partition.detachGroup(it) }
                    }
                    // The pair uses the size before detachment, which matches the recorded entry.
                    clones.remove(pivotClone to pivotCloneCells.size)
                } else {
                    // Group cells are the pivot's cells that at least one partner also holds, so
                    // the pivot's other cells stay with it.
                    groups += Group(
                        groupCounter++,
                        (passingLarger + pivotClone).toSet(),
                        pivotCloneCells intersect partition.getCellsOfClones(passingLarger)
                    )
                        .also {
                            // Member cell counts shrink, so their TreeSet entries are replaced:
                            // changing a key in place would break the sorted order. A clone
                            // dropping to zero cells leaves the set for good. Example: a 10-cell
                            // pivot grouped on 6 cells is reinserted with size 4.
                            partition.detachGroup(it) { cluster, previousSize, currentSize ->
                                if (clones.contains(cluster to previousSize)) {
                                    clones.remove(cluster to previousSize)
                                    if (currentSize > 0) {
                                        clones.add(cluster to currentSize)
                                    } else {
                                        mainProgress.advance()
                                    }
                                }
                            }
                        }

                }
            }
        }
        // When set, cells still held by functional clones are offered to existing groups through
        // the clones they share.
        if (groupingParams.thresholdForAssigningLeftoverCells != null) {
            // Maps each cell still attached to functional clones after detachment to those clones.
            val leftoverCellsWithClones = partition.functional.fold(mutableMapOf<List<Rank>, MutableList<Clone>>()) { acc, clone ->
                partition.getCellsOf(clone).forEach { cell ->
                    acc.getOrPut(cell) { mutableListOf() }.add(clone)
                }
                acc
            }.toMap()

            // Maps cells already inside groups to the clones of every group containing them.
            val groupCellsWithClones = groups.fold(mutableMapOf<List<Rank>, MutableList<Clone>>()) { acc, group ->
                group.cells.forEach { cell ->
                    group.clones.forEach { clone ->
                        acc.getOrPut(cell) { mutableListOf() }.add(clone)
                    }
                }
                acc
            }.mapValues { it.value.toSet() }

            val cloneGroups = groups
                .flatMap { group -> group.clones.map { it to group } }
                .groupBy({ it.first }, { it.second })

            // Cells picked for each group. The value sets are the same objects newGroupsCells
            // holds below.
            val groupsCells = mutableMapOf<Group<Clone>, MutableSet<List<Rank>>>()

            // assigns the cell to the only group that contains a combination of its clones,
            // trying bigger combinations first
            tailrec fun assignByCombinations(
                cellLeftover: List<Rank>,
                cells: List<Clone>,
                assign: Boolean
            ) {
                // On the first call the combination of all the cell's clones is skipped, so a cell
                // held by one clone is never assigned; after a match the remaining clones may be
                // tried whole. Example: clones [A,B,C] first try AB, AC, BC, then A, B, C.
                val maxSize = if (assign) cells.size else cells.size - 1
                for (combinationSize in maxSize downTo 1) {
                    // Yields index combinations in lexicographic order. For n=3, k=2 it gives
                    // [0,1], [0,2], [1,2], each time bumping the rightmost index below its maximum
                    // n-k+i and resetting the ones after it.
                    val combinations = sequence {
                        check(combinationSize <= cells.size)
                        val idx = cells.indices.take(combinationSize).toIntArray()
                        yield(idx.map { cells[it] })
                        while (true) {
                            var i = combinationSize - 1
                            while (i >= 0 && idx[i] == cells.size - combinationSize + i) i--
                            if (i < 0) break
                            idx[i]++
                            for (j in i + 1 until combinationSize) idx[j] = idx[j - 1] + 1
                            yield(idx.map { cells[it] })
                        }
                    }
                    for (combination in combinations) {
                        val possibleGroups = combination
                            .flatMap { clone -> cloneGroups[clone] ?: setOf() }
                            .distinct()
                            .filter { group -> combination.all { clone -> clone in group.clones } }
                        // A combination matching several groups or none is skipped. On a single
                        // match the cell is recorded and the used clones are removed before
                        // retrying, so one cell can go to several groups.
                        if (possibleGroups.size == 1) {
                            groupsCells.getOrPut(possibleGroups.first()) { mutableSetOf() }.add(cellLeftover)
                            return assignByCombinations(cellLeftover, cells - combination, true)
                        }
                    }
                }
            }

            val mainProgress = ProgressByCounter(leftoverCellsWithClones.size.toLong())
            progress.delegate("Overlapping leftover cells barcodes with found groups", mainProgress)
            mainProgress.use { mainProgress ->
                leftoverCellsWithClones.forEach { (cellLeftover, cells) ->
                    mainProgress.advance()
                    assignByCombinations(cellLeftover, cells, false)
                }
            }

            // Keeps a group's additions only when the threshold computed for the enlarged size is
            // at least its current size.
            val newGroupsCells = groupsCells.filter { (group, cells) ->
                groupingParams.thresholdForAssigningLeftoverCells.calculateThreshold(group.cells.size + cells.size) >= group.cells.size
            }

            var assigned = 0
            // Resolves cells offered to several groups. Groups are visited in GroupSizeComparator
            // order, and a group loses the cell if it shares a clone with one that already holds
            // it or was given it first.
            newGroupsCells.entries
                .flatMap { (group, cells) -> cells.map { it to group } }
                .groupBy { it.first }
                .mapValues { it.value.map { pair -> pair.second } }
                .forEach { (cell, groups) ->
                    val cellClones = groupCellsWithClones[cell]?.toMutableSet() ?: mutableSetOf()
                    val initialSize = cellClones.size
                    for (group in groups.sortedWith(GroupSizeComparator())) {
                        val overlaps = group.clones.any { clone -> clone in cellClones }
                        if (overlaps) {
                            // Removing through groupsCells also empties the matching set in
                            // newGroupsCells, since both maps hold the same set objects.
                            groupsCells[group]!!.remove(cell)
                        } else {
                            cellClones += group.clones
                        }
                    }
                    // Counts cells that had no group clones before and gained at least one group.
                    if (cellClones.size != initialSize && initialSize == 0) {
                        ++assigned
                    }
                }
            report.leftoverCellsAssignedToGroups = assigned
            // Each enlarged group replaces the old set element. Detaching strips the new cells
            // from its clones; for the old cells it has no further effect.
            newGroupsCells
                .filterValues { it.isNotEmpty() }
                .forEach { (group, cells) ->
                    groups.remove(group)
                    (group.copy(cells = group.cells + cells))
                        .also {
                            groups.add(it)
                            partition.detachGroup(it)
                        }
                }
        } else {
            report.leftoverCellsAssignedToGroups = null
        }

        return groups
    }


    /**
     * Runs after non-functional clones were merged, so non-functional members are counted too.
     */
    private fun reportGroupStats(groups: Set<Group<Clone>>) {
        // True for every non-functional mode except DontProcess.
        report.functionalClonotypesAreProcessed = groupingParams.nonFunctional != ForNonFunctional.DontProcess

        report.includedNonFunctionalClones = groups.flatMap { it.clones }.distinct().count { it.isNonFunctional }
        report.includedFunctionalClones = groups.flatMap { it.clones }.distinct().count { !it.isNonFunctional }
        groups.forEach { group ->
            val functionalClones = group.clones.filter { !it.isNonFunctional }
            if (functionalClones.isNotEmpty()) {
                // Only functional members are registered; groups without any are skipped.
                report.registerGroup(functionalClones)
            }
        }

        // Indexes groups by cell. Each distinct group cell increments cellBarcodesWithFoundGroups
        // once, a cell in several groups counts as a multimapper, and a cell in one group with
        // exactly one functional clone is counted separately.
        groups.fold(mutableMapOf<List<Rank>, MutableList<Group<Clone>>>()) { acc, group ->
            group.cells.forEach { cell ->
                acc.getOrPut(cell) { mutableListOf() }.add(group)
            }
            acc
        }.values.forEach { cellGroups ->
            report.cellBarcodesWithFoundGroups.increment()
            if (cellGroups.size == 1) {
                if (cellGroups.first().clones.count { !it.isNonFunctional } == 1) {
                    report.cellBarcodesWithOneFunctionalCloneInAGroup.increment()
                }
            }
            if (cellGroups.size > 1) {
                report.foundMultiMappers.increment()
            }
        }
    }

    /**
     * Sorts clones into functional and non-functional lists and indexes only the functional list
     * by cell, keyed by each tag's groupId. In ProcessWithFunctional mode every clone goes to the
     * functional list.
     */
    private fun parseInput(list: List<Clone>): Partition {
        val nonFunctional = mutableListOf<Clone>()
        val functional = mutableListOf<Clone>()

        val cellToClones = mutableMapOf<List<Rank>, MutableSet<Clone>>()
        val cloneToCells = mutableMapOf<Int, Set<List<Rank>>>()

        val mainProgress = ProgressByCounter(list.size.toLong())
        progress.delegate("Parsing input", mainProgress)
        mainProgress.use { mainProgress ->
            for (clone in list) {
                if (groupingParams.nonFunctional == ForNonFunctional.ProcessWithFunctional || !clone.isNonFunctional) {
                    functional += clone
                    val cells = clone.tags.tuples().map { it.groupId() }.toSet()
                    cells.forEach { cell ->
                        cellToClones.getOrPut(cell) { mutableSetOf() } += clone
                    }
                    // Keyed by id, so getCellsOf finds the cells of any clone with the same id.
                    cloneToCells[clone.id] = cells
                } else {
                    nonFunctional += clone
                }
                mainProgress.advance()
            }
        }

        report.totalClonotypes = list.size
        // Counted over the whole input, whatever the mode.
        report.functionalClonotypes = list.count { !it.isNonFunctional }
        // Only cells of clones in the functional list are counted.
        report.inputCellBarcodes = cellToClones.size

        return Partition(
            cellsOf = nonFunctional,
            functional = functional,
            cellToClones = cellToClones,
            cloneToCells = cloneToCells
        )
    }

    override fun buildReport(): CloneGrouperReport = report.build()

    /**
     * Mutable index of clone-cell membership. detachGroup keeps both maps in step, so every getter
     * reflects only cells not yet taken by groups, while uniqueCells is computed once at
     * construction and does not change afterwards.
     */
    private inner class Partition(
        val cellsOf: List<Clone>,
        val functional: List<Clone>,
        private val cellToClones: MutableMap<List<Rank>, MutableSet<Clone>>,
        private val cloneToCells: MutableMap<Int, Set<List<Rank>>>
    ) {
        // we exclude cells that are shared among several clones
        val uniqueCells = cellToClones.filterValues { it.size == 1 }.keys

        // Throws NullPointerException for a clone missing from the functional list, since only
        // those are indexed.
        fun getCellsOf(clone: Clone): Set<List<Rank>> {
            return cloneToCells[clone.id]!!
        }

        fun getCellsOfClones(clones: Collection<Clone>): Set<List<Rank>> {
            return clones.flatMap { getCellsOf(it) }.toSet()
        }

        // Every clone sharing any remaining cell with the given one, excluding itself.
        fun getClonesSharingCells(clone: Clone): Set<Clone> {
            return getClonesOfCells(getCellsOf(clone)) - clone
        }

        private fun getClonesOfCells(cells: Collection<List<Rank>>): Set<Clone> {
            return cells
                .flatMap { cellToClones[it]!! }
                .toSet()
        }

        // For each group clone, removes the group's cells from its cell set and from the
        // cell-to-clone index, then passes the old and new sizes to onDetach, which formGroups
        // uses to keep its pivot order current.
        fun detachGroup(group: Group<Clone>, onDetach: (Clone, previous: Int, current: Int) -> Unit = { _, _, _ -> }) {
            group.clones.forEach { clone ->
                val previousSize = getCellsOf(clone).size
                val newCellSet = getCellsOf(clone) - group.cells
                cloneToCells[clone.id] = newCellSet
                group.cells.forEach { cell ->
                    cellToClones[cell]!!.remove(clone)
                }
                onDetach(clone, previousSize, newCellSet.size)
            }
        }
    }

    /**
     * Data class equality covers id, clones and cells, so every copy is a different set element or
     * map key. size feeds GroupSizeComparator.
     */
    private data class Group<Clone : GroupableClone<Clone>>(
        val id: Int,
        val clones: Set<Clone>,
        val cells: Set<List<Rank>>
    ) : GroupSizeComparator.Sized { override val size: Int get() = cells.size }
}
