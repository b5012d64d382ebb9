package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.pattern.search.ReadSearchMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Pattern search through [ReadSearchPlan], as the parse command runs it. */
class PatternSearchTest {
    private fun plan(pattern: String, budget: Double, mode: ReadSearchMode = ReadSearchMode.Direct) =
        ReadSearchPlan.create(pattern, ReadSearchSettings(SearchSettings.withBitBudget(SearchSettings.DEFAULT, budget), mode))

    private fun reads(vararg sequences: String): ReadSequences =
        PairedReads(0, sequences.map { AlignedHit(0, NSequenceWithQuality(it), "r") })

    /** Tag values of the best hit, or null when the reads do not match. */
    private fun tags(plan: ReadSearchPlan, reads: ReadSequences): Map<String, String>? {
        val hit = plan.findBestHit(reads) ?: return null
        return ReadSearchHelper.buildTagsInfo(plan).associate { info ->
            val shortcut = plan.getTagHits(info.name)
            val read = ReadSearchHelper.getBoundary(reads, hit.getProjectedValue(shortcut)).read
            info.name to read.getRange(hit.getHitRange(shortcut)).sequence.toString()
        }
    }

    @Test
    fun `a substitution is allowed within the bit budget and not beyond it`() {
        val pattern = "(UMI:N{4})GTACGTAC(R1:*)"
        val read = reads("TTTTGTACCTACGGGGGG")
        assertEquals(mapOf("UMI" to "TTTT", "R1" to "GGGGGG"), tags(plan(pattern, 10.0), read))
        assertNull(tags(plan(pattern, 1.0), read))
        assertEquals(mapOf("UMI" to "TTTT", "R1" to "GGGGGG"), tags(plan(pattern, 0.0), reads("TTTTGTACGTACGGGGGG")))
    }

    @Test
    fun `a caret anchors the pattern at the read start while a plain motif is found anywhere`() {
        val read = reads("TTACGTACGTGGGG")
        assertNull(tags(plan("^ACGTACGT(R1:*)", 0.0), read))
        assertEquals(mapOf("R1" to "GGGG"), tags(plan("ACGTACGT(R1:*)", 0.0), read))
        assertEquals(mapOf("R1" to "GGGG"), tags(plan("^ACGTACGT(R1:*)", 0.0), reads("ACGTACGTGGGG")))
    }

    @Test
    fun `a swapped read pair is found only with DirectAndReversed`() {
        val pattern = "^(UMI:N{4})ACGT(R1:*)\\^(R2:*)"
        val swapped = reads("CCCCCCCC", "TTTTACGTGGGG")
        assertNull(tags(plan(pattern, 0.0), swapped))
        val reversed = plan(pattern, 0.0, ReadSearchMode.DirectAndReversed)
        assertEquals(mapOf("UMI" to "TTTT", "R1" to "GGGG", "R2" to "CCCCCCCC"), tags(reversed, swapped))
        assertEquals(mapOf("UMI" to "TTTT", "R1" to "GGGG", "R2" to "CCCCCCCC"), tags(reversed, reads("TTTTACGTGGGG", "CCCCCCCC")))
    }

    @Test
    fun `the letter after trimming markers is parsed, so the tag they stand in is closed`() {
        assertEquals(mapOf("UMI" to "ACGT", "R1" to "GGGG"), tags(plan("^(UMI:ACGT>>)(R1:*)", 0.0), reads("ACGTGGGG")))
    }

    @Test
    fun `a repeat cut by a mismatch just before its minimal length is no hit`() {
        assertNull(tags(plan("^(UMI:W{3:5})(R1:*)", 0.0), reads("ATCGGGG")))
        assertEquals(mapOf("UMI" to "ATTA", "R1" to "CGG"), tags(plan("^(UMI:W{3:5})(R1:*)", 0.0), reads("ATTACGG")))
    }

    @Test
    fun `the report of a one-read pattern counts each hit under its read variant`() {
        val plan = plan("^GTAC(R1:*)||^GAAC(R1:*)", 0.0)
        val scheme = plan.toScheme()
        for (read in listOf("GTACGG", "GAACGG", "GAACTT")) {
            val hit = plan.findBestHit(reads(read))!!
            scheme.handlers.getValue(hit.variantId).accept(hit)
        }
        assertEquals(listOf(mapOf(0 to 1L), mapOf(1 to 2L)), scheme.toList().map { it.agg.variantDistribution })
    }
}
