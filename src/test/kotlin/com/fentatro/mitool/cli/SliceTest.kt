package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.BadParameterValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

class SliceTest {
    private val reads = listOf(
        "@r0", "ACGT", "+", "IIII",
        "@r1 sample=1", "CCCC", "+", "!!II",
        "@r2", "GGNA", "+", "ABCD",
        "@r3", "TTTT", "+", "IIII"
    )

    @Test
    fun keepsExactlyTheNamedReads(@TempDir dir: Path) {
        val input = dir.resolve("in.fastq")
        Files.write(input, reads)

        val byOption = dir.resolve("out.fastq")
        Slice().parse(listOf("-i", "2", "-i", "1", "-i", "9", input.toString(), byOption.toString()))
        assertEquals(reads.subList(4, 12), Files.readAllLines(byOption))

        // ids from a file, output gzipped because of its name
        val ids = dir.resolve("ids.txt")
        Files.write(ids, listOf("3", "0", "3"))
        val byFile = dir.resolve("out.fastq.gz")
        Slice().parse(listOf("--ids-file", ids.toString(), input.toString(), byFile.toString()))
        assertEquals(reads.subList(0, 4) + reads.subList(12, 16),
            GZIPInputStream(Files.newInputStream(byFile)).bufferedReader().readLines())
    }

    @Test
    fun idsFileWithNonNumericLineFails(@TempDir dir: Path) {
        val input = dir.resolve("in.fastq")
        Files.write(input, reads)
        val ids = dir.resolve("ids.txt")
        Files.write(ids, listOf("1", "r2"))

        val e = assertThrows<BadParameterValue> {
            Slice().parse(listOf("--ids-file", ids.toString(), input.toString(), dir.resolve("out.fastq").toString()))
        }
        assertTrue("r2" in e.message!!, e.message)
        assertFalse(Files.exists(dir.resolve("out.fastq")))
    }
}
