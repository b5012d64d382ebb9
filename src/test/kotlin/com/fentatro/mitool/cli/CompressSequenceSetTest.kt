package com.fentatro.mitool.cli

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.SequenceMatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CompressSequenceSetTest {
    @Test
    fun compressedSetReadsBackToTheSameSequences(@TempDir dir: Path) {
        val source = dir.resolve("set.txt")
        Files.write(source, listOf("ACGTACGT", "TTTTGGGG", "ACGNRYAC", "ACGTACGT"))
        val destination = dir.resolve("set.bin")

        CompressSequenceSet().parse(listOf(source.toString(), destination.toString()))

        val set = Files.newInputStream(destination).use { SequenceMatcher.read(it) }
        assertEquals(sortedSetOf("ACGNRYAC", "ACGTACGT", "TTTTGGGG"), set.map { it.toString() }.toSortedSet())
        assertTrue(set.matches(NucleotideSequence("TTTTGGGG")))
        assertFalse(set.matches(NucleotideSequence("TTTTGGGA")))
    }

    @Test
    fun lineThatIsNotANucleotideSequenceFails(@TempDir dir: Path) {
        val source = dir.resolve("set.txt")
        Files.write(source, listOf("ACGT", "ACG1"))

        assertThrows<IllegalArgumentException> {
            CompressSequenceSet().parse(listOf(source.toString(), dir.resolve("set.bin").toString()))
        }
    }
}
