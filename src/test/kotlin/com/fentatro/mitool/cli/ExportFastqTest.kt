package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ExportFastqTest {
    private fun fastq(path: Path, vararg reads: String): Path =
        Files.write(path, reads.withIndex().flatMap { (i, seq) -> listOf("@r$i", seq, "+", "I".repeat(seq.length)) })

    /** Two records: CELL, UMI, R1 from the first file and R2 as the whole second read. */
    private fun mic(dir: Path): Path {
        val in1 = fastq(dir.resolve("in_R1.fastq"), "AAACCCTTTTGTACGTACGGGGAAAA", "GGGTTTACACGTACGTACCCCC")
        val in2 = fastq(dir.resolve("in_R2.fastq"), "CCCCTTTTGGGG", "TTTTCCCC")
        val out = dir.resolve("in.mic")
        Parse.Cmd().parse(
            listOf(
                "--pattern", "^(CELL:N{6})(UMI:N{4})GTACGTAC(R1:*)\\^(R2:*)",
                "-j", dir.resolve("parse.json").toString(), "--no-stdout-report",
                in1.toString(), in2.toString(), out.toString()
            )
        )
        return out
    }

    @Test
    fun tagsAreConcatenatedIntoOneReadPerRecordWithHeaderTags(@TempDir dir: Path) {
        val mic = mic(dir)
        val fq = dir.resolve("bc.fastq")
        val fa = dir.resolve("r2.fasta")
        ExportFastq().parse(
            listOf(
                "--output-file", fq.toString(), "CELL|UMI", "--output-file", fa.toString(), "R2",
                "-t", "UMI", mic.toString()
            )
        )
        assertEquals(
            listOf(
                "@0 W=1 UMI|TTTT|IIII", "AAACCCTTTT", "+", "IIIIIIIIII",
                "@1 W=1 UMI|ACAC|IIII", "GGGTTTACAC", "+", "IIIIIIIIII"
            ),
            Files.readAllLines(fq)
        )
        assertEquals(listOf(">0 W=1 UMI|TTTT|IIII", "CCCCTTTTGGGG", ">1 W=1 UMI|ACAC|IIII", "TTTTCCCC"), Files.readAllLines(fa))
    }

    @Test
    fun tagMissingFromTheHeaderIsRejected(@TempDir dir: Path) {
        val mic = mic(dir)
        val e = assertThrows<ValidationException> {
            ExportFastq().parse(listOf("--output-file", dir.resolve("x.fastq").toString(), "CELL|BC", mic.toString()))
        }
        assertEquals("In input in.mic: tag `BC` not found", e.message)
    }

    @Test
    fun outputThatCannotBeWrittenFails(@TempDir dir: Path) {
        val mic = mic(dir)
        assertThrows<java.io.IOException> {
            ExportFastq().parse(listOf("--output-file", dir.resolve("missing/bc.fastq").toString(), "CELL|UMI", mic.toString()))
        }
    }
}
