package com.fentatro.mitool.cli

import com.fentatro.search.MicRecordReader
import com.fentatro.search.SequenceQualityTagValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** CELL and UMI of the reads [parsedMic] writes. */
internal val parsedCellsAndUmis = listOf("AAACCC TTTT", "GGGTTT ACAC", "AAACCC GGGG", "CCCCCC CCCC")

/** A .mic made by `parse` from paired reads with the tags CELL, UMI, R1 and R2 ([parsedCellsAndUmis]). */
internal fun parsedMic(dir: Path): Path {
    val r1 = parsedCellsAndUmis.mapIndexed { i, tags -> "r$i" to tags.replace(" ", "") + "GTACGTAC" + "GGAA" }
    val r2 = r1.map { (name, _) -> name to "TTTTCCCC" }
    fun fastq(path: Path, reads: List<Pair<String, String>>): Path =
        Files.write(path, reads.flatMap { (name, seq) -> listOf("@$name", seq, "+", "I".repeat(seq.length)) })
    val out = dir.resolve("parsed.mic")
    Parse.Cmd().parse(
        listOf(
            "--pattern", "^(CELL:N{6})(UMI:N{4})GTACGTAC(R1:*)\\^(R2:*)", "--no-stdout-report",
            fastq(dir.resolve("in_R1.fastq"), r1).toString(), fastq(dir.resolve("in_R2.fastq"), r2).toString(),
            out.toString()
        )
    )
    return out
}

/** CELL and UMI of every record of [mic], sorted. */
internal fun cellsAndUmis(mic: Path): List<String> = MicRecordReader(mic).use { reader ->
    val tags = listOf("CELL", "UMI").map { reader.header.tagsInfo[it] }
    generateSequence { reader.take() }.map { record ->
        tags.joinToString(" ") { (record.tags[it] as SequenceQualityTagValue).data.sequence.toString() }
    }.toList().sorted()
}

class FilterTest {
    @Test
    fun channelsGetExactlyTheRecordsTheirExpressionsMatch(@TempDir dir: Path) {
        val source = parsedMic(dir)
        val logic = dir.resolve("logic.mic")
        val sameTags = dir.resolve("same.mic")

        Filter().parse(
            listOf(
                "-c", "(@CELL=\"AAACCC\" & @UMI=\"TTTT\") | @CELL~\"GGGNNN\"", logic.toString(),
                "-c", "@CELL[0:4]=@UMI", sameTags.toString(),
                source.toString()
            )
        )

        assertEquals(listOf("AAACCC TTTT", "GGGTTT ACAC"), cellsAndUmis(logic))
        assertEquals(listOf("CCCCCC CCCC"), cellsAndUmis(sameTags))
    }
}
