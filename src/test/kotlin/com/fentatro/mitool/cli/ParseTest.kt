package com.fentatro.mitool.cli

import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.mitool.pattern.search.ReadSearchMode
import com.fentatro.search.MicRecordReader
import com.fentatro.search.ReadSearchPlan
import com.fentatro.search.ReadSearchSettings
import com.fentatro.search.SearchSettings
import com.fentatro.search.SequenceQualityTagValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ParseTest {
    private val pattern = "^(CELL:N{6})(UMI:N{4})GTACGTAC(R1:*)\\^(R2:*)"

    // R1 is cell barcode, UMI, the fixed GTACGTAC and the insert; r2 has no GTACGTAC
    private val r1 = listOf(
        "r0" to "AAACCCTTTTGTACGTACGGGGAAAA",
        "r1" to "GGGTTTACACGTACGTACCCCC",
        "r2" to "AAAAAAAAAAAAAAAAAAAAAAAAAA"
    )
    private val r2 = listOf(
        "r0" to "CCCCTTTTGGGG",
        "r1" to "TTTTCCCC",
        "r2" to "GGGGGGGG"
    )

    private fun fastq(path: Path, reads: List<Pair<String, String>>, quality: (String) -> String = { "I".repeat(it.length) }): Path =
        Files.write(path, reads.flatMap { (name, seq) -> listOf("@$name", seq, "+", quality(seq)) })

    @Test
    fun tagsOfMatchedReadsAndUnmatchedReads(@TempDir dir: Path) {
        val in1 = fastq(dir.resolve("in_R1.fastq"), r1)
        val in2 = fastq(dir.resolve("in_R2.fastq"), r2)
        val out = dir.resolve("out.mic")
        val json = dir.resolve("report.json")
        val un1 = dir.resolve("un_R1.fastq")
        val un2 = dir.resolve("un_R2.fastq")

        Parse.Cmd().parse(
            listOf(
                "--pattern", pattern, "--threads", "2", "-j", json.toString(), "--no-stdout-report",
                "--unmatched", un1.toString(), "--unmatched", un2.toString(),
                in1.toString(), in2.toString(), out.toString()
            )
        )

        MicRecordReader(out).use { reader ->
            val tagsInfo = reader.header.tagsInfo
            // hierarchy order: cell, molecule, then the reads
            assertEquals(listOf("CELL", "UMI", "R1", "R2"), tagsInfo.map { it.name })
            val records = generateSequence { reader.take() }.toList()
            val values = records.map { record ->
                tagsInfo.map { (record.tags[it] as SequenceQualityTagValue).data.sequence.toString() }
            }
            assertEquals(
                listOf(
                    listOf("AAACCC", "TTTT", "GGGGAAAA", "CCCCTTTTGGGG"),
                    listOf("GGGTTT", "ACAC", "CCCC", "TTTTCCCC")
                ),
                values
            )
        }

        // the unmatched pair is written as it was read
        assertEquals(listOf("@r2", r1[2].second), Files.readAllLines(un1).take(2))
        assertEquals(listOf("@r2", r2[2].second), Files.readAllLines(un2).take(2))
        assertEquals(4, Files.readAllLines(un1).size)

        val report = ObjectMapper().readTree(json.toFile())["parseReport"]
        assertEquals(3, report["total"].asLong())
        assertEquals(2, report["matched"].asLong())
    }

    @Test
    fun trimmingCutsLowQualityEndsOfSelectedTags(@TempDir dir: Path) {
        // the last four bases of every R1 have quality 2
        val in1 = fastq(dir.resolve("in_R1.fastq"), r1.take(2)) { "I".repeat(it.length - 4) + "####" }
        val in2 = fastq(dir.resolve("in_R2.fastq"), r2.take(2))
        val out = dir.resolve("out.mic")
        val json = dir.resolve("report.json")

        Parse.Cmd().parse(
            listOf(
                "--pattern", pattern, "--trim-tag-types", "Targets", "--trimming-window-size", "1",
                "--trimming-quality-threshold", "20", "-j", json.toString(), "--no-stdout-report",
                in1.toString(), in2.toString(), out.toString()
            )
        )

        MicRecordReader(out).use { reader ->
            val tagsInfo = reader.header.tagsInfo
            val values = generateSequence { reader.take() }.toList().map { record ->
                tagsInfo.map { (record.tags[it] as SequenceQualityTagValue).data.sequence.toString() }
            }
            // R1 loses its low-quality end; the barcodes keep theirs, as they are not trimmed
            assertEquals(
                listOf(
                    listOf("AAACCC", "TTTT", "GGGG", "CCCCTTTTGGGG"),
                    listOf("GGGTTT", "ACAC", "", "TTTTCCCC")
                ),
                values
            )
        }

        val trimmer = ObjectMapper().readTree(json.toFile())["trimmerReport"]
        assertEquals(2, trimmer["total"].asLong())
        assertEquals(2, trimmer["r1RightTrimmedEvents"].asLong())
        assertEquals(0, trimmer["r2RightTrimmedEvents"].asLong())
    }

    @Test
    fun missingInputFailsWithItsMessageAndNoOutput(@TempDir dir: Path) {
        val in1 = fastq(dir.resolve("in_R1.fastq"), r1)
        val out = dir.resolve("out.mic")
        val e = assertThrows<Exception> {
            Parse.Cmd().parse(
                listOf("--pattern", pattern, "--no-stdout-report", in1.toString(), dir.resolve("in_R2.fastq").toString(), out.toString())
            )
        }
        assertTrue("in_R2.fastq" in e.message!!, e.message)
        assertFalse(Files.exists(out))
    }

    @Test
    fun patternThatDoesNotParseFailsWithItsMessage(@TempDir dir: Path) {
        val bad = "^(CELL:N{6}(UMI:N{4})"
        val settings = ReadSearchSettings(SearchSettings.DEFAULT, ReadSearchMode.Direct)
        val expected = assertThrows<Exception> { ReadSearchPlan.create(bad, settings) }.message

        val in1 = fastq(dir.resolve("in.fastq"), r1)
        val out = dir.resolve("out.mic")
        val e = assertThrows<Exception> {
            Parse.Cmd().parse(listOf("--pattern", bad, "--no-stdout-report", in1.toString(), out.toString()))
        }
        assertEquals(expected, e.message)
        assertFalse(Files.exists(out))
    }
}
