package com.fentatro.mitool.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RndExportKMersTest {
    private fun fastq(path: Path, vararg reads: Pair<String, String>): Path =
        Files.write(path, reads.withIndex().flatMap { (i, r) -> listOf("@r$i", r.first, "+", r.second) })

    @Test
    fun kMersOfThePayloadWithTheirTwoLowestQualities(@TempDir dir: Path) {
        // R1 of the first record is GGGGAAAA with qualities 40 30 35 20 40 40 40 40
        val in1 = fastq(
            dir.resolve("in_R1.fastq"),
            "AAACCCTTTTGTACGTACGGGGAAAA" to "I".repeat(18) + "I?D5IIII",
            "GGGTTTACACGTACGTACCCCC" to "I".repeat(22)
        )
        val in2 = fastq(dir.resolve("in_R2.fastq"), "CCCCTTTTGGGG" to "I".repeat(12), "TTTTCCCC" to "I".repeat(8))
        val mic = dir.resolve("in.mic")
        Parse.Cmd().parse(
            listOf(
                "--pattern", "^(CELL:N{6})(UMI:N{4})GTACGTAC(R1:*)\\^(R2:*)",
                "-j", dir.resolve("parse.json").toString(), "--no-stdout-report",
                in1.toString(), in2.toString(), mic.toString()
            )
        )
        val tsv = dir.resolve("kmers.tsv")
        RndExportKMers().parse(listOf("-t", "CELL", "-p", "R1", "-k", "4", mic.toString(), tsv.toString()))

        assertEquals(
            listOf(
                "record\tCELL\tkmer\tminq0\tminq1",
                "0\tAAACCC\tGGGG\t20\t30",
                "0\tAAACCC\tGGGA\t20\t30",
                "0\tAAACCC\tGGAA\t20\t35",
                "0\tAAACCC\tGAAA\t20\t40",
                "0\tAAACCC\tAAAA\t40\t40",
                // the second record's R1 (CCCC) is one k-mer long
                "1\tGGGTTT\tCCCC\t40\t40"
            ),
            Files.readAllLines(tsv)
        )

        // without info tags the rows have the header's columns too
        RndExportKMers().parse(listOf("-p", "R1", "-k", "4", mic.toString(), tsv.toString()))
        assertEquals(listOf("record\tkmer\tminq0\tminq1", "0\tGGGG\t20\t30"), Files.readAllLines(tsv).take(2))
    }
}
