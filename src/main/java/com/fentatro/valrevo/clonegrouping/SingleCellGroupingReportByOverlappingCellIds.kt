/*
 * Collects and prints statistics from grouping clones by the cell barcodes they share. A mutable
 * Builder gathers values while grouping runs: LongAdder fields add up counts, and the Int fields
 * start at -1 until they are assigned. build() checks that each required Int was assigned,
 * converts them to Long and produces the immutable report, whose fields Jackson writes under the
 * JsonProperty keys. writeReport prints the base report's lines first, then this class's counts
 * and percentages.
 */
package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.Formats
import java.util.concurrent.atomic.LongAdder

/**
 * The JSON type name tags this report among CloneGrouperReport subtypes; groupsFormedByOneClone is
 * written under the key unassignedClonotypes, so readers of the JSON must use that key.
 */
@JsonTypeName("SingleCellGroupingReportByOverlappingCellIds")
class SingleCellGroupingReportByOverlappingCellIds(
    @field:JsonProperty("clonesCountPerGroup") override val clonesCountPerGroup: List<GroupStats>,
    @field:JsonProperty("groupsCountPerGroup") override val groupsCountPerGroup: List<GroupStats>,
    @field:JsonProperty("unassignedClonotypes") override val groupsFormedByOneClone: Long,
    @field:JsonProperty("totalClonotypes") override val totalClonotypes: Long,
    @field:JsonProperty("functionalClonotypes") val functionalClonotypes: Long,
    @field:JsonProperty("functionalClonotypesAreProcessed") val functionalClonotypesAreProcessed: Boolean,
    @field:JsonProperty("uniqClonotypesInGroups") override val uniqClonotypesInGroups: Long,
    @field:JsonProperty("foundMultiMappers") val foundMultiMappers: Long,
    @field:JsonProperty("cellBarcodesWithFoundGroups") val cellBarcodesWithFoundGroups: Long,
    @field:JsonProperty("inputCellBarcodes") val inputCellBarcodes: Long,
    @field:JsonProperty("cellBarcodesWithOneFunctionalCloneInAGroup") val cellBarcodesWithOneFunctionalCloneInAGroup: Long,
    @field:JsonProperty("includedFunctionalClones") val includedFunctionalClones: Long,
    @field:JsonProperty("includedNonFunctionalClones") val includedNonFunctionalClones: Long,
    @field:JsonProperty("leftoverCellsAssignedToGroups") val leftoverCellsAssignedToGroups: Long?,
    @field:JsonProperty("leftoverCellsNotAssignedToGroups") val leftoverCellsNotAssignedToGroups: Long,
    @field:JsonProperty("cellsNotOverlappedWithFoundGroups") val cellsNotOverlappedWithFoundGroups: Long,
    @field:JsonProperty("cloneContamination") val cloneContamination: Long,
    @field:JsonProperty("contaminatedCells") val contaminatedCells: Long,
    @field:JsonProperty("cellsNotIncludedBecauseContamination") val cellsNotIncludedBecauseContamination: Long
) : CloneGrouperReport() {
    // Calling super first keeps the base report's lines above these. The percentage denominators
    // differ: most lines divide by inputCellBarcodes, and some divide by
    // cellBarcodesWithFoundGroups.
    override fun writeReport(output: Formats) {
        super.writeReport(output)
        output.printField(
            "Count of cell barcodes in the source",
            inputCellBarcodes
        )
        output.printPercent(
            "Cell barcodes used in result groups (including one clone in a group)",
            cellBarcodesWithFoundGroups,
            inputCellBarcodes
        )
        // This share is taken among barcodes that ended up in groups, not among all input
        // barcodes.
        output.printPercent(
            "Cell barcodes used in groups with only one functional clone",
            cellBarcodesWithOneFunctionalCloneInAGroup,
            cellBarcodesWithFoundGroups
        )
        output.printPercent(
            "Cell barcodes with several groups (multy mappers)",
            foundMultiMappers,
            cellBarcodesWithFoundGroups
        )
        // A null value means leftover assignment does not apply, so its line is skipped.
        if (leftoverCellsAssignedToGroups != null) {
            output.printPercent(
                "Cells added to group because part of clones mapped only to it",
                leftoverCellsAssignedToGroups,
                cellBarcodesWithFoundGroups
            )
        }
        // The label depends on the same null test, so the one count reads correctly in both modes.
        output.printPercent(
            if (leftoverCellsAssignedToGroups == null)
                "Cells not added to groups because clones are mapped to several groups or leftover part is too big"
            else
                "Cells not added to groups because clone only partially included in a group",
            leftoverCellsNotAssignedToGroups,
            inputCellBarcodes
        )
        output.printPercent(
            "Clones that possibly are contamination",
            cloneContamination,
            inputCellBarcodes
        )
        output.printPercent(
            "Cells with detected and resolved contamination",
            contaminatedCells,
            inputCellBarcodes
        )
        output.printPercent(
            "Cell barcodes filtered out because it's clones are contamination",
            cellsNotIncludedBecauseContamination,
            inputCellBarcodes
        )
        output.printPercent(
            "Cell barcodes that have no clones that overlap with found groups",
            cellsNotOverlappedWithFoundGroups,
            inputCellBarcodes
        )
        // The excluded count is derived, not stored: with 100 functional and 80 included, this
        // prints 20 of 100.
        output.printPercent(
            "Functional clones not included in any groups",
            functionalClonotypes - includedFunctionalClones,
            functionalClonotypes
        )
        // Non-functional clones are counted only when they took part in grouping; otherwise a
        // fixed sentence replaces the percentage.
        if (functionalClonotypesAreProcessed) {
            // With 150 total and 100 functional, this gives 50 non-functional clones.
            val nonFunctionalClones = totalClonotypes - functionalClonotypes
            output.printPercent(
                "Non-functional clones not included in any groups",
                nonFunctionalClones - includedNonFunctionalClones,
                nonFunctionalClones
            )
        } else {
            output.printLine("Non-functional clones are not included in any group according to parameters")
        }
        // Functional and non-functional inclusions are added together, for example 80 + 10 = 90 of
        // 150.
        output.printPercent(
            "Total clones count included in any groups",
            includedFunctionalClones + includedNonFunctionalClones,
            totalClonotypes
        )
    }

    // Filled in during grouping and converted into the report by build(); buildReport lets the
    // base builder type produce this subtype.
    class Builder : CloneGrouperReport.Builder() {
        // -1 marks a value that has not been set yet
        @JvmField
        var totalClonotypes = -1
        @JvmField
        var functionalClonotypes = -1
        @JvmField
        var inputCellBarcodes = -1
        /**
         * The LongAdder counters can be incremented from several threads without locking and are
         * read only once, through sum() in build().
         */
        @JvmField
        val cellBarcodesWithFoundGroups = LongAdder()
        @JvmField
        val cellBarcodesWithOneFunctionalCloneInAGroup = LongAdder()
        @JvmField
        val foundMultiMappers = LongAdder()
        @JvmField
        var includedFunctionalClones = -1
        @JvmField
        var includedNonFunctionalClones = -1
        /**
         * It stays null until set, and checkNotNull in build() fails if it was never assigned.
         */
        @JvmField
        var functionalClonotypesAreProcessed: Boolean? = null
        /**
         * Two markers are kept apart here: null means not applicable and passes through build()
         * unchanged, while the default -1 means never assigned and fails the check.
         */
        @JvmField
        var leftoverCellsAssignedToGroups: Int? = -1
        @JvmField
        var leftoverCellsNotAssignedToGroups = -1
        @JvmField
        var cellsNotOverlappedWithFoundGroups = -1
        @JvmField
        var cloneContamination = -1
        @JvmField
        var contaminatedCells = -1
        @JvmField
        var cellsNotIncludedBecauseContamination = -1

        /**
         * Each -1 check throws IllegalStateException if its field was never set, so every one of
         * them must be assigned before build() is called.
         */
        fun build(): SingleCellGroupingReportByOverlappingCellIds = SingleCellGroupingReportByOverlappingCellIds(
            clonesCountPerGroup = clonesCountPerGroupType
                .map { (key, value) -> GroupStats(key.sorted(), value.sum()) }
                .sortedByDescending { it.count },
            groupsCountPerGroup = groupsCountPerGroupType
                .map { (key, value) -> GroupStats(key.sorted(), value.sum()) }
                .sortedByDescending { it.count },
            groupsFormedByOneClone = groupsFormedByOneClone.sum(),
            totalClonotypes = totalClonotypes.also { check(it != -1) }.toLong(),
            functionalClonotypes = functionalClonotypes.also { check(it != -1) }.toLong(),
            uniqClonotypesInGroups = uniqClonesInGroups.size.toLong(),
            foundMultiMappers = foundMultiMappers.sum(),
            cellBarcodesWithFoundGroups = cellBarcodesWithFoundGroups.sum(),
            inputCellBarcodes = inputCellBarcodes.also { check(it != -1) }.toLong(),
            cellBarcodesWithOneFunctionalCloneInAGroup = cellBarcodesWithOneFunctionalCloneInAGroup.sum(),
            includedFunctionalClones = includedFunctionalClones.also { check(it != -1) }.toLong(),
            includedNonFunctionalClones = includedNonFunctionalClones.also { check(it != -1) }.toLong(),
            functionalClonotypesAreProcessed = checkNotNull(functionalClonotypesAreProcessed),
            leftoverCellsAssignedToGroups = leftoverCellsAssignedToGroups?.also { check(it != -1) }?.toLong(),
            leftoverCellsNotAssignedToGroups = leftoverCellsNotAssignedToGroups.also { check(it != -1) }.toLong(),
            cellsNotOverlappedWithFoundGroups = cellsNotOverlappedWithFoundGroups.also { check(it != -1) }.toLong(),
            cloneContamination = cloneContamination.also { check(it != -1) }.toLong(),
            contaminatedCells = contaminatedCells.also { check(it != -1) }.toLong(),
            cellsNotIncludedBecauseContamination = cellsNotIncludedBecauseContamination.also { check(it != -1) }
                .toLong()
        )

        /**
         * Delegates to build(), so the same checks apply when the report is built through the base
         * builder.
         */
        override fun buildReport(): CloneGrouperReport = build()
    }
}
