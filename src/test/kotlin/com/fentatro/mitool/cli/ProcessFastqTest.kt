package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.search.AlignedHit
import com.fentatro.search.ExprRecord
import com.fentatro.search.GlobalCtx
import com.fentatro.search.LocalContext
import com.fentatro.search.SequenceNumberProviderLexer
import com.fentatro.search.SequenceNumberProviderParser
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.apache.commons.math3.random.RandomDataGenerator
import org.apache.commons.math3.random.Well44497b
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ProcessFastqTest {
    @Test
    fun eachReadIsReplacedByTheExpression(@TempDir dir: Path) {
        val source = dir.resolve("in.fastq")
        Files.write(source, listOf("@r1", "ACGTACGT", "+", "ABCDEFGH", "@r2", "TTTTGGGG", "+", "HGFEDCBA"))
        val destination = dir.resolve("out.fastq")

        ProcessFastq().parse(listOf("-e", "mapSequence{ seq(2..size) + \"AA\" }", source.toString(), destination.toString()))

        assertEquals(
            listOf("@r1", "GTACGTAA", "+", "CDEFGHII", "@r2", "TTGGGGAA", "+", "FEDCBAII"),
            Files.readAllLines(destination)
        )
    }

    @Test
    fun outputThatCannotBeWrittenFails(@TempDir dir: Path) {
        val source = Files.write(dir.resolve("in.fastq"), listOf("@r1", "ACGT", "+", "IIII"))

        assertThrows<java.io.IOException> {
            ProcessFastq().parse(listOf("-e", "mapSequence{ seq }", source.toString(), dir.resolve("missing/out.fastq").toString()))
        }
    }

    @Test
    fun expressionThatDoesNotParseFails(@TempDir dir: Path) {
        val source = dir.resolve("in.fastq")
        Files.write(source, listOf("@r1", "ACGT", "+", "IIII"))

        assertThrows<ValidationException> {
            ProcessFastq().parse(listOf("-e", "mapSequence{ seq + }", source.toString(), dir.resolve("out.fastq").toString()))
        }
    }

    @Test
    fun expressionRules() {
        // arithmetic precedence, unary minus, parentheses, / and %
        assertEquals("GTACGTAA", eval("mapSequence{ seq(1+2*3-5..size) }"))
        assertEquals("GT", eval("mapSequence{ seq(-(1-3)..(size-4)/2+1) }"))
        assertEquals("TAC", eval("mapSequence{ seq(7/2..size%7+3) }"))
        // shifted range; a range outside the read gives an empty sequence, one past its end the overlap
        assertEquals("GTA", eval("mapSequence{ seq((0..3)+2) }"))
        assertEquals("", eval("mapSequence{ seq(20..30) }"))
        assertEquals("AA", eval("mapSequence{ seq(8..12) }"))
        // a reversed range gives the reverse complement
        assertEquals("ACG", eval("mapSequence{ seq(4..1) }"))
        // literals (any case) and concatenation
        assertEquals("TTACG", eval("mapSequence{ \"TT\" + seq(0..2) + \"g\" }"))
        // random.uniform(l, r) draws from [l, r)
        assertEquals("TACGTAA", eval("mapSequence{ seq(random.uniform(3, 4)..size) }"))
        assertTrue(eval("mapSequence{ seq(0..random.uniform(2, 5)) }").length in 2..4)
    }

    /** Sequence of the read ACGTACGTAA after the expression. */
    private fun eval(expression: String): String {
        val parser = SequenceNumberProviderParser(
            CommonTokenStream(SequenceNumberProviderLexer(CharStreams.fromString(expression)))
        )
        val provider = parser.parse().provider.provide(GlobalCtx(null))
        val read = AlignedHit(7, NSequenceWithQuality("ACGTACGTAA"), "r")
        val result = provider(ExprRecord(read), LocalContext(7, 7, RandomDataGenerator(Well44497b(7L))))
        return result.record.sequence.sequence.toString()
    }
}
