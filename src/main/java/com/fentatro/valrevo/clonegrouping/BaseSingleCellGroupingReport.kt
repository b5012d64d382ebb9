/*
 * Holds single-cell clone grouping statistics for JSON and report output, plus a builder that
 * gathers them. Callers assign the three scalar counts, may call onCellsIntersect from several
 * threads, then call buildReport once to freeze everything into an immutable report. buildReport
 * merges counters from the base builder with the intersection sets, giving the intersection
 * figures as distinct cell and clone counts. writeReport then prints the base rows followed by
 * four rows specific to this report.
 */
package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.Formats
import com.fentatro.search.Rank
import java.util.concurrent.ConcurrentHashMap

/**
 * This name is the value written to and read from the "type" property. The JSON key for
 * numberOfCloneInIntersectingGroups is "numberOfIntersectingCells"-style
 * "numberOfCloneInIntersectingCells", and reading also accepts "unassignedClonotypes" for
 * groupsFormedByOneClone.
 */
@JsonTypeName("BaseSingleCellGroupingReport")
class BaseSingleCellGroupingReport(
    @JsonProperty("clonesCountPerGroup")
    override val clonesCountPerGroup: List<GroupStats>,

    @JsonProperty("groupsCountPerGroup")
    override val groupsCountPerGroup: List<GroupStats>,

    @JsonAlias("unassignedClonotypes")
    @JsonProperty("groupsFormedByOneClone")
    override val groupsFormedByOneClone: Long,

    @JsonProperty("totalClonotypes")
    override val totalClonotypes: Long,

    @JsonProperty("processedClones")
    val processedClones: Long,

    @JsonProperty("uniqClonotypesInGroups")
    override val uniqClonotypesInGroups: Long,

    @JsonProperty("numberOfIntersectingGroups")
    val numberOfIntersectingGroups: Long,

    @JsonProperty("numberOfCloneInIntersectingCells")
    val numberOfCloneInIntersectingGroups: Long,

    @JsonProperty("detectedCrossContamination")
    val detectedCrossContamination: Long,
) : CloneGrouperReport() {
    /**
     * Appends rows after the base rows. Each row shows a count beside the total it is a share of.
     */
    override fun writeReport(v: Formats) {
        // Base rows come first, so the rows below always follow them.
        super.writeReport(v)
        v.addRow("Detected cross contaminations", detectedCrossContamination, totalClonotypes)
        // numberOfGroups and totalClonesInGroups are not declared here; they come from
        // CloneGrouperReport.
        v.addRow("Number of intersecting groups", numberOfIntersectingGroups, numberOfGroups)
        v.addRow("Number of clones in intersecting groups", numberOfCloneInIntersectingGroups, totalClonesInGroups)
        v.addRow("Clones processed by algorithm", processedClones, totalClonotypes)
    }

    class Builder : CloneGrouperReport.Builder() {
        /**
         * -1 means "not set". buildReport fails its check unless totalClonotypes, processedClones
         * and detectedCrossContamination have all been assigned first.
         */
        var totalClonotypes = -1L
        var processedClones = -1L
        var detectedCrossContamination = -1L
        /**
         * Concurrent sets, so onCellsIntersect can be called from several threads. They also
         * remove duplicates, so a cell or clone seen in many intersections counts once.
         */
        private val intersectingGroups = ConcurrentHashMap.newKeySet<List<Rank>>()
        private val clonesInIntersectingGroups = ConcurrentHashMap.newKeySet<Int>()

        /**
         * Each group-type key gets its chain list sorted, so equal sets read the same. The summed
         * entries are then ordered largest first, so counts 3 and 7 come out as 7, 3. Ties keep
         * map order.
         */
        override fun buildReport(): BaseSingleCellGroupingReport {
            return BaseSingleCellGroupingReport(
                clonesCountPerGroup = clonesCountPerGroupType.map { (cid, vals) ->
                    GroupStats(chains = cid.sorted(), vals.sum())
                }.sortedByDescending { it.count },
                groupsCountPerGroup = groupsCountPerGroupType.map { (cid, vals) ->
                    GroupStats(chains = cid.sorted(), vals.sum())
                }.sortedByDescending { it.count },
                groupsFormedByOneClone = groupsFormedByOneClone.sum(),
                totalClonotypes = totalClonotypes.let { err ->
                    check(err != -1L)
                    // check throws IllegalStateException while the value is still -1.
                    return@let err
                },
                processedClones = processedClones.let { err ->
                    check(err != -1L)
                    return@let err
                },
                numberOfIntersectingGroups = intersectingGroups.size.toLong(),
                numberOfCloneInIntersectingGroups = clonesInIntersectingGroups.size.toLong(),
                uniqClonotypesInGroups = uniqClonesInGroups.size.toLong(),
                detectedCrossContamination = detectedCrossContamination.let { err ->
                    check(err != -1L)
                    return@let err
                }
            )
        }

        /**
         * Cells are keyed by list content, so two equal Rank lists count as one group.
         */
        fun onCellsIntersect(
            cell1: List<Rank>,
            clones1: Collection<Int>,
            cell2: List<Rank>,
            clones2: Collection<Int>
        ) {
            // For example, intersections A-B and A-C give three intersecting groups, not four.
            intersectingGroups.add(cell1)
            intersectingGroups.add(cell2)
            // A clone present in both cells is stored once.
            clonesInIntersectingGroups.addAll(clones1)
            clonesInIntersectingGroups.addAll(clones2)
        }
    }
}
