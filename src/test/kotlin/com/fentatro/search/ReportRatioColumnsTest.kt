package com.fentatro.search

import com.fentatro.mitool.refinement.TagCorrectionReport
import com.fentatro.mitool.refinement.gfilter.GroupFilterReport
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.assembler.preclone.PreCloneAssemblerReport
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.cli.ChainUsageStats
import com.fentatro.valrevo.cli.ChainUsageStatsRecord
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import io.lorvivel.core.Chains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReportRatioColumnsTest {
    private val calc = CalcContext(TagsInfo(0), ExportParameters(emptyList()), false)
    private val trb = Chains(setOf("TRB"))

    private val aligner = AlignerReport(
        totalReadsProcessed = 1000, aligned = 800, notAligned = 200,
        notAlignedReasons = mapOf(VDJCAlignmentFailCause.NoHits to 25L), overlapped = 300, overlappedAligned = 250,
        chainUsage = ChainUsageStats(mapOf(trb to ChainUsageStatsRecord(200))), coverage = emptyMap(), tagParsingReport = null
    )
    private val assembler = CloneAssemblerReport(
        totalReadsProcessed = 600, readsInClones = 500, readsInClonesBeforeClustering = 1000, readsPreClustered = 125,
        coreReads = 800, readsDroppedNoTargetSequence = 30, readsDroppedTooShortClonalSequence = 6,
        readsDroppedFailedMapping = 12, readsDroppedLowQuality = 0, readsClustered = 0, clonesFilteredInPostFiltering = 0,
        readsFilteredInPostFiltering = 0, clonesDroppedAsLowQuality = 3, clones = 40, clonesClustered = 4,
        preCloneAssemblerReport = PreCloneAssemblerReport(10, 1, 2000, 50, 20, emptyMap())
    )
    private val refine = RefineTagsAndSortReport(
        TagCorrectionReport(100, 90, emptyList(), GroupFilterReport(emptyList(), 120, 30, 10.0, 7.5))
    )

    @Test
    fun ratiosDivideCountsOfTheFirstReportOfTheirType() {
        val bundle = ReportBundle(listOf(aligner, assembler, refine, aligner.copy(aligned = 1)))
        // Long counts (groups) and Double weights both divide
        assertEquals("0.25", AcceptedGroupsRatioColumn()(calc, bundle))
        assertEquals("0.75", AcceptedWeightRatioColumn()(calc, bundle))
        assertEquals("0.25", ChainUsageRatio(trb)(calc, bundle))
        assertEquals("0.05", NoTargetSequenceRatio()(calc, bundle))
        assertEquals("0.25", InClonesRatio()(calc, bundle))
        assertEquals("0.8000", CoreReadsRatioReport()(calc, bundle))
        assertEquals("0.0250", UnassignedAlignmentsPercentReport()(calc, bundle))
        assertEquals("2.5%", NotAlignedReasonPercentColumn(VDJCAlignmentFailCause.NoHits)(calc, bundle))
        assertEquals("80%", AlignedPercentColumn()(calc, bundle))
    }

    @Test
    fun missingReportOrEntryGivesAnEmptyCell() {
        val empty = ReportBundle(emptyList())
        assertEquals("", AcceptedGroupsRatioColumn()(calc, empty))
        assertEquals("", NoTargetSequenceRatio()(calc, empty))
        assertEquals("", AlignedPercentColumn()(calc, empty))
        val bundle = ReportBundle(listOf(aligner))
        assertEquals("", ChainUsageRatio(Chains(setOf("IGH")))(calc, bundle))
        assertEquals("", NotAlignedReasonPercentColumn(VDJCAlignmentFailCause.NoJHits)(calc, bundle))
    }
}
