package com.fentatro.mitool.cli

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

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
}
