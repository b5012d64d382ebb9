package com.fentatro.search

import com.fentatro.valrevo.assembler.preclone.PreCloneAssemblerReport
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.presets.AnalyzeCommandDescriptor
import com.fentatro.valrevo.qc.checks.QcCheckWithBoundaries
import com.fentatro.valrevo.qc.checks.QcChecker.Direction
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.ALERT
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.OK
import com.fentatro.valrevo.qc.checks.QcChecker.QualityStatus.WARN
import com.google.common.collect.ArrayListMultimap
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class QcCheckerThresholdTest {
    private fun assemblerReport(clones: Long, clonesClustered: Long, inputAlignments: Long, unassigned: Long) =
        CloneAssemblerReport(
            totalReadsProcessed = 1000, readsInClones = 900, readsInClonesBeforeClustering = 950,
            readsPreClustered = 50, coreReads = 800, readsDroppedNoTargetSequence = 10,
            readsDroppedTooShortClonalSequence = 5, readsDroppedFailedMapping = 5, readsDroppedLowQuality = 3,
            readsClustered = 40, clonesFilteredInPostFiltering = 0, readsFilteredInPostFiltering = 0,
            clonesDroppedAsLowQuality = 2, clones = clones, clonesClustered = clonesClustered,
            preCloneAssemblerReport = PreCloneAssemblerReport(
                inputGroups = 10, groupsWithNoAssemblingFeature = 1, inputAlignments = inputAlignments,
                unassignedAlignments = unassigned, preClones = 20, preClonesPerGroup = mapOf(2 to 10L)
            )
        )

    private fun run(vararg reports: Any): RunReport {
        val footer = ArrayListMultimap.create<AnalyzeCommandDescriptor, Any>()
        reports.forEach { footer.put(AnalyzeCommandDescriptor.assemble, it) }
        return ValreVoRunReport(GeneFeatures(listOf(GeneFeature.CDR3)), ValreVoRunReport.Footer(footer))
    }

    private fun clusteredStatus(direction: Direction, clustered: Long): QualityStatus =
        ClonesClusteredRatioChecker(direction, QcCheckWithBoundaries(middle = 0.5, upper = 0.8))
            .evaluate(run(assemblerReport(100, clustered, 10, 0)), Path.of("run.json")).single().status

    private fun unassignedStatus(direction: Direction, unassigned: Long): QualityStatus =
        UnassignedAlignmentsQcChecker(direction, QcCheckWithBoundaries(middle = 0.05, upper = 0.1))
            .evaluate(run(assemblerReport(100, 0, 100, unassigned)), Path.of("run.json")).single().status

    @Test
    fun higherIsBetterRatesAtBelowAndAboveEachBoundInclusively() {
        // ratio 0.8 = upper and 0.5 = middle get the better status
        assertEquals(listOf(ALERT, WARN, WARN, OK, OK), listOf(40L, 50, 79, 80, 90).map { clusteredStatus(Direction.Over, it) })
        assertEquals(listOf(ALERT, WARN, OK), listOf(4L, 5, 10).map { unassignedStatus(Direction.Over, it) })
    }

    @Test
    fun lowerIsBetterRatesAtBelowAndAboveEachBoundInclusively() {
        // ratio 0.05 = middle is OK, 0.1 = upper is WARN
        assertEquals(listOf(OK, OK, WARN, WARN, ALERT), listOf(4L, 5, 6, 10, 11).map { unassignedStatus(Direction.Below, it) })
        assertEquals(listOf(OK, WARN, ALERT), listOf(50L, 80, 81).map { clusteredStatus(Direction.Below, it) })
    }

    @Test
    fun checksEveryAssemblerReportAndOnlyRunsThatHaveOne() {
        val checker = ClonesClusteredRatioChecker(Direction.Over, QcCheckWithBoundaries(0.5, 0.8))
        assertFalse(checker.hasReports(run()))
        val runReport = run(assemblerReport(100, 90, 10, 0), assemblerReport(100, 10, 10, 0))
        assertTrue(checker.hasReports(runReport))
        val results = checker.evaluate(runReport, Path.of("run.json"))
        assertEquals(listOf("assemble" to OK, "assemble" to ALERT), results.map { it.command to it.status })
        assertEquals(0.9, results[0].payload["value"])
        // the label names the assembling features of the run
        val labelled = NoAssemblingFeatureQcChecker(Direction.Below, QcCheckWithBoundaries(0.05, 0.1))
            .evaluate(runReport, Path.of("run.json")).first()
        assertEquals(WARN, labelled.status)
        assertEquals("Tag groups that do not cover CDR3", labelled.payload["labelOverride"])
    }
}
