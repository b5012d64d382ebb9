package com.fentatro.mitool.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class TagStatTest {
    // (cell, umi) of each read: AAAAAA has 3 reads of 2 UMIs, CCCCCC 2 of 2, GGGGGG 3 of 1
    private val reads = listOf(
        "GGGGGG" to "TTTT", "AAAAAA" to "ACAC", "CCCCCC" to "TTTT", "GGGGGG" to "TTTT",
        "AAAAAA" to "TTTT", "GGGGGG" to "TTTT", "CCCCCC" to "ACAC", "AAAAAA" to "ACAC"
    )

    private fun mic(dir: Path): Path = micOfReads(dir, reads)

    private fun tagStat(dir: Path, vararg args: String): List<String> {
        val out = dir.resolve("stat.txt")
        TagStat().parse(args.toList() + listOf(mic(dir).toString(), out.toString()))
        return Files.readAllLines(out)
    }

    @Test
    fun countsPerTagCombinationByCountDescending(@TempDir dir: Path) {
        assertEquals(
            listOf("CELL\tcount\tweight", "AAAAAA\t3\t3", "GGGGGG\t3\t3", "CCCCCC\t2\t2"),
            tagStat(dir, "-t", "CELL")
        )
        assertEquals(
            listOf("CELL\tUMI\tcount\tweight", "GGGGGG\tTTTT\t3\t3", "AAAAAA\tACAC\t2\t2"),
            tagStat(dir, "-t", "CELL", "-t", "UMI", "--top", "2")
        )
    }

    @Test
    fun countUniqueCountsDistinctValuesPerGroup(@TempDir dir: Path) {
        val all = tagStat(dir, "-t", "CELL", "--count-unique", "UMI")
        assertEquals("CELL\tcount\tweight\tunique_UMI", all[0])
        assertEquals(
            setOf("AAAAAA\t3\t3\t2", "CCCCCC\t2\t2\t2", "GGGGGG\t3\t3\t1"),
            all.drop(1).toSet()
        )
        assertEquals(3, all.size - 1)
        // --top ranks by the distinct count, ties by the values
        assertEquals(
            listOf("AAAAAA\t3\t3\t2", "CCCCCC\t2\t2\t2"),
            tagStat(dir, "-t", "CELL", "--count-unique", "UMI", "--top", "2").drop(1)
        )
    }
}
