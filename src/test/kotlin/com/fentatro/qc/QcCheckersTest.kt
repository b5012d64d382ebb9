package com.fentatro.qc

import com.fentatro.mitool.refinement.TagCorrectionReport
import com.fentatro.mitool.refinement.TagCorrectionStepReport
import com.fentatro.search.ValreVoRunReport
import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.cli.ChainUsageStats
import com.fentatro.valrevo.cli.RefineTagsAndSortReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker.Direction
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus
import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import com.google.common.collect.ArrayListMultimap
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Path

class QcCheckersTest {
    private val path = Path.of("run.json")
    private val bounds = QcCheckWithBoundaries(middle = 0.1, upper = 0.2)

    private fun run(vararg reports: Pair<AnalyzeCommandDescriptor, Any>): ValreVoRunReport {
        val map = ArrayListMultimap.create<AnalyzeCommandDescriptor, Any>()
        reports.forEach { (step, r) -> map.put(step, r) }
        return ValreVoRunReport(GeneFeatures(GeneFeature.CDR3), ValreVoRunReport.Footer(map))
    }

    private fun aligner(total: Long, noHits: Long?) = AlignerReport(
        totalReadsProcessed = total, aligned = 0, notAligned = noHits ?: 0,
        notAlignedReasons = if (noHits == null) emptyMap() else mapOf(VDJCAlignmentFailCause.NoHits to noHits),
        overlapped = 0, overlappedAligned = 0, chainUsage = ChainUsageStats(emptyMap()),
        coverage = emptyMap(), tagParsingReport = null
    )

    private fun refine(input: Long, lastStepOutput: Long, output: Long) = RefineTagsAndSortReport(
        TagCorrectionReport(
            input, output,
            listOf(TagCorrectionStepReport("CELL", 1, 0, input, 0, 0, 0, 0, 0, 0, 0, 0, 0, lastStepOutput)),
            null
        )
    )

    private fun statuses(checker: com.fentatro.valrevo.qc.checks.QcChecker, report: ValreVoRunReport) =
        checker.evaluate(report, path).map { it.status }

    @Test
    fun `no-hits share is graded with inclusive bounds, lower is better`() {
        val checker = AlignerNoHitsChecker(Direction.Below, bounds)
        // 10/100 = middle: OK; 20/100 = upper: WARN; 21/100: ALERT; no NoHits entry counts as 0
        assertEquals(listOf(QualityStatus.OK), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 10))))
        assertEquals(listOf(QualityStatus.WARN), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 20))))
        assertEquals(listOf(QualityStatus.ALERT), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 21))))
        val none = checker.evaluate(run(AnalyzeCommandDescriptor.align to aligner(100, null)), path).single()
        assertEquals(QualityStatus.OK, none.status)
        assertEquals(0.0, none.payload["value"])
        assertEquals("align", none.command)
    }

    @Test
    fun `higher is better grades from upper down`() {
        val checker = AlignerNoHitsChecker(Direction.Over, bounds)
        assertEquals(listOf(QualityStatus.OK), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 20))))
        assertEquals(listOf(QualityStatus.WARN), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 10))))
        assertEquals(listOf(QualityStatus.ALERT), statuses(checker, run(AnalyzeCommandDescriptor.align to aligner(100, 5))))
    }

    @Test
    fun `a checker applies only when the run holds its step's report`() {
        val refineRun = run(AnalyzeCommandDescriptor.refineTagsAndSort to refine(1000, 900, 900))
        assertFalse(AlignerNoHitsChecker(Direction.Below, bounds).hasReports(refineRun))
        assertEquals(true, RefineTagsDroppedChecker(Direction.Below, bounds).hasReports(refineRun))
        assertEquals(emptyList<Any>(), AlignerNoHitsChecker(Direction.Below, bounds).evaluate(refineRun, path))
    }

    @Test
    fun `refine-tags losses are all dropped records, and those lost after the last step`() {
        // input 1000, last step kept 950, output 850: dropped 0.15 (WARN), lost after the step 0.1 (OK)
        val r = run(AnalyzeCommandDescriptor.refineTagsAndSort to refine(1000, 950, 850))
        val dropped = RefineTagsDroppedChecker(Direction.Below, bounds).evaluate(r, path).single()
        assertEquals(QualityStatus.WARN, dropped.status)
        assertEquals(0.15, dropped.payload["value"] as Double, 1e-12)
        assertEquals("0.15", dropped.payload["printedValue"])
        val lost = RefineTagsStepLossChecker(Direction.Below, bounds).evaluate(r, path).single()
        assertEquals(QualityStatus.OK, lost.status)
        assertEquals(0.1, lost.payload["value"] as Double, 1e-12)
    }
}
