package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class FilterByTagTableTest {
    @Test
    fun recordsGoToTheOutputOfTheRowWithTheirTagValues(@TempDir dir: Path) {
        val source = parsedMic(dir)
        val a = dir.resolve("a.mic")
        val b = dir.resolve("b.mic")
        // the record CCCCCC CCCC matches no row
        val table = Files.write(
            dir.resolve("table.tsv"),
            listOf("CELL\tUMI\toutput", "AAACCC\tTTTT\t$a", "GGGTTT\tACAC\t$b", "AAACCC\tGGGG\t$a")
        )

        FilterByTagTable().parse(listOf(source.toString(), table.toString()))

        assertEquals(listOf("AAACCC GGGG", "AAACCC TTTT"), cellsAndUmis(a))
        assertEquals(listOf("GGGTTT ACAC"), cellsAndUmis(b))
    }

    @Test
    fun tableWithoutTheTagColumnsFails(@TempDir dir: Path) {
        val source = parsedMic(dir)
        val out = dir.resolve("out.mic").toString()
        fun run(vararg lines: String): String? {
            val table = Files.write(dir.resolve("table.tsv"), lines.asList())
            return assertThrows<ValidationException> { FilterByTagTable().parse(listOf(source.toString(), table.toString())) }.message
        }

        assertEquals("Malformed table, wrong number of cells in the header", run("output", "AAACCC\tTTTT\t$out"))
        assertEquals(
            "Tag BARCODE not found, available tags: CELL, UMI, R1, R2",
            run("BARCODE\toutput", "AAACCC\t$out")
        )
    }
}
