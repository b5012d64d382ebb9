package com.fentatro.mitool.cli

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.MicRecordReader
import com.fentatro.search.SequenceMatcher
import com.fentatro.search.SequenceQualityTagValue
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
    fun refineTagsKeepsOnlyTheCellsOfACompressedSet(@TempDir dir: Path) {
        Files.write(dir.resolve("bc.txt"), listOf("AAACCC"))
        CompressSequenceSet().parse(listOf(dir.resolve("bc.txt").toString(), dir.resolve("bc.bin").toString()))
        val fastq = Files.write(dir.resolve("in.fastq"), listOf("AAACCCTTTTGG", "GGGTTTACACAA", "AAACCCGGGGTT")
            .flatMapIndexed { i, s -> listOf("@r$i", s, "+", "I".repeat(s.length)) })
        val mic = dir.resolve("in.mic")
        val out = dir.resolve("out.mic")
        Parse.Cmd().parse(listOf("--pattern", "^(CELL:N{6})(R1:*)", "--no-stdout-report", fastq.toString(), mic.toString()))
        // file:NAME reads NAME.bin before NAME.txt
        RefineTags.Cmd().parse(listOf("-t", "CELL#file:${dir.resolve("bc")}", "--no-stdout-report", mic.toString(), out.toString()))

        val cells = MicRecordReader(out).use { reader ->
            val cell = reader.header.tagsInfo["CELL"]
            generateSequence { reader.take() }.map { (it.tags[cell] as SequenceQualityTagValue).data.sequence.toString() }.toList()
        }
        assertEquals(listOf("AAACCC", "AAACCC"), cells)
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
