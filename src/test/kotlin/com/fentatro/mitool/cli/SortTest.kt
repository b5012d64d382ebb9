package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import com.fentatro.search.MicRecordReader
import com.fentatro.search.SequenceQualityTagValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SortTest {
    // (cell, umi) of each read, in input order
    private val reads = listOf(
        "GGGGGG" to "TTTT", "AAAAAA" to "ACAC", "CCCCCC" to "TTTT", "GGGGGG" to "ACAC",
        "AAAAAA" to "TTTT", "GGGGGG" to "TTTT", "CCCCCC" to "ACAC", "AAAAAA" to "ACAC"
    )

    private fun mic(dir: Path): Path = micOfReads(dir, reads)

    /** Whether equal values stand in one run each. */
    private fun <K> contiguous(values: List<K>): Boolean =
        values.zipWithNext().count { (a, b) -> a != b } + 1 == values.toSet().size

    @Test
    fun recordsAreGroupedByFirstTagThenBySecond(@TempDir dir: Path) {
        val sorted = dir.resolve("sorted.mic")
        Sort().parse(listOf("-s", "CELL", "-s", "UMI", mic(dir).toString(), sorted.toString()))

        MicRecordReader(sorted).use { reader ->
            val tagsInfo = reader.header.tagsInfo
            assertEquals(2, tagsInfo.sortingLevel)
            assertTrue(tagsInfo.hashSorted)
            val pairs = generateSequence { reader.take() }.toList().map { record ->
                tagsInfo.take(2).map { (record.tags[it] as SequenceQualityTagValue).data.sequence.toString() }
                    .let { it[0] to it[1] }
            }
            assertEquals(reads.sortedBy { it.toString() }, pairs.sortedBy { it.toString() })
            assertTrue(contiguous(pairs.map { it.first }))
            // inside each cell run the UMIs stand together too
            pairs.groupBy { it.first }.values.forEach { run -> assertTrue(contiguous(run.map { it.second })) }
        }
    }

    @Test
    fun tagMissingFromHeaderFails(@TempDir dir: Path) {
        val e = assertThrows<ValidationException> {
            Sort().parse(listOf("-s", "SAMPLE", mic(dir).toString(), dir.resolve("sorted.mic").toString()))
        }
        assertTrue(e.message!!.startsWith("Tag SAMPLE not found"), e.message)
    }
}

/** A .mic made by parse from reads with the given (cell, umi) tags. */
internal fun micOfReads(dir: Path, reads: List<Pair<String, String>>): Path {
    val in1 = Files.write(dir.resolve("in_R1.fastq"), reads.withIndex().flatMap { (i, r) ->
        val seq = r.first + r.second + "GTACGTAC" + "GGGGAAAA"
        listOf("@r$i", seq, "+", "I".repeat(seq.length))
    })
    val in2 = Files.write(dir.resolve("in_R2.fastq"), reads.indices.flatMap { i ->
        listOf("@r$i", "CCCCTTTT", "+", "IIIIIIII")
    })
    val out = dir.resolve("in.mic")
    Parse.Cmd().parse(
        listOf(
            "--pattern", "^(CELL:N{6})(UMI:N{4})GTACGTAC(R1:*)\\^(R2:*)", "--no-stdout-report",
            in1.toString(), in2.toString(), out.toString()
        )
    )
    return out
}
