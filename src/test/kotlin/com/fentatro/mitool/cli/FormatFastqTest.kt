package com.fentatro.mitool.cli

import com.fentatro.search.ConsoleColor
import com.fentatro.search.Palette
import com.github.ajalt.clikt.core.BadParameterValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class FormatFastqTest {
    private val reset = "\u001B[0m"
    private val low = ConsoleColor(Palette.defaultPalette[0.0]).escapeSequence
    private val high = ConsoleColor(Palette.defaultPalette[1.0]).escapeSequence

    @Test
    fun printsBasesColouredByQuality(@TempDir dir: Path) {
        val r1 = dir.resolve("r1.fastq")
        Files.write(r1, listOf("@a", "ACGT", "+", "!!II", "@b", "GGGA", "+", "IIII"))
        val r2 = dir.resolve("r2.fastq")
        Files.write(r2, listOf("@a", "AACC", "+", "III!", "@b", "TTTT", "+", "IIII"))

        // only the first read, single-end
        assertEquals(
            listOf("$reset${low}AC$reset${high}GT$reset"),
            output(listOf("-n", "1", r1.toString()))
        )
        // the second pair; R2 reverse-complemented with reversed qualities
        assertEquals(
            listOf(
                "R1 -> $reset${high}GGGA$reset",
                "R2 <- $reset${high}AAAA$reset",
                ""
            ),
            output(listOf("-s", "1", r1.toString(), r2.toString()))
        )
        assertEquals(
            listOf(
                "R1 -> $reset${low}AC$reset${high}GT$reset",
                "R2 <- $reset${low}G$reset${high}GTT$reset",
                ""
            ),
            output(listOf("-i", "0", r1.toString(), r2.toString()))
        )
    }

    @Test
    fun missingInputFails(@TempDir dir: Path) {
        assertThrows<BadParameterValue> {
            FormatFastq().parse(listOf(dir.resolve("none.fastq").toString()))
        }
    }

    private fun output(args: List<String>): List<String> {
        val buffer = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(buffer, true))
        try {
            FormatFastq().parse(args)
        } finally {
            System.setOut(out)
        }
        return buffer.toString().lines().dropLast(1)
    }
}
