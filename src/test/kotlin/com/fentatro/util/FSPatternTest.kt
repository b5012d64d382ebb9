package com.fentatro.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class FSPatternTest {
    @Test
    fun lanePatternsArePairedByPlaceholderValue(@TempDir dir: Path) {
        for (name in listOf("s_L002_R1.fastq", "s_L001_R1.fastq", "s_L001_R2.fastq", "s_L002_R2.fastq", "other.fastq"))
            Files.createFile(dir.resolve(name))
        val patterns = listOf(dir.resolve("s_L{{n}}_R1.fastq"), dir.resolve("s_L{{n}}_R2.fastq"))

        assertEquals(
            listOf(
                FileGroup(listOf(dir.resolve("s_L001_R1.fastq"), dir.resolve("s_L001_R2.fastq")), listOf("n" to "001")),
                FileGroup(listOf(dir.resolve("s_L002_R1.fastq"), dir.resolve("s_L002_R2.fastq")), listOf("n" to "002"))
            ),
            patterns.parseAndRunAndCorrelateFSPattern()
        )
        // without placeholders the paths form one group as given
        val plain = listOf(dir.resolve("a.fastq"), dir.resolve("b.fastq"))
        assertEquals(listOf(FileGroup(plain, emptyList())), plain.parseAndRunAndCorrelateFSPattern())

        // a lane with R1 but no R2
        Files.createFile(dir.resolve("s_L003_R1.fastq"))
        assertThrows<PathPatternExpandException> { patterns.parseAndRunAndCorrelateFSPattern() }
        // different placeholders
        assertThrows<PathPatternExpandException> {
            listOf(dir.resolve("s_L{{n}}_R1.fastq"), dir.resolve("s_L{{m}}_R2.fastq")).parseAndRunAndCorrelateFSPattern()
        }
    }
}
