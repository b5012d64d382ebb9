package com.fentatro.mitool.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class MainTest {
    @Test
    fun versionPrintsBothVersionLines() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf("version"))
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines()
        assertTrue(lines[0].matches(Regex("MiTool v\\S+ \\(built \\S+; rev=\\S+; branch=\\S+; host=\\S+\\)")), lines[0])
        assertTrue(lines[1].matches(Regex("MiLib v\\S+ \\(rev=\\S+\\)")), lines[1])
    }

    /** main exits the JVM, so it runs in a process of its own. */
    @Test
    fun validationErrorPrintsItsMessageAndExitsWithStatus1(@TempDir dir: Path) {
        val source = dir.resolve("in.fastq")
        Files.write(source, listOf("@r1", "ACGT", "+", "IIII"))
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "com.fentatro.mitool.cli.MainKt",
            "process-fastq", "-e", "mapSequence{ seq + }", source.toString(), dir.resolve("out.fastq").toString()
        ).start()
        val stderr = process.errorStream.bufferedReader().readText()
        assertEquals(1, process.waitFor())
        assertTrue(stderr.startsWith("Can't parse expression at position"), stderr)
    }
}
