package com.fentatro.mitool.cli

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ExportPresetTest {
    private fun export(dir: Path, vararg source: String) = dir.resolve("out.yaml").let { out ->
        ExportPreset().parse(source.asList() + out.toString())
        ObjectMapper(YAMLFactory()).readTree(out.toFile())
    }

    @Test
    fun presetAndMicHeaderGiveTheResolvedParseParams(@TempDir dir: Path) {
        val preset = export(dir, "--preset", "default")
        val parse = preset["parse"]
        assertEquals(10.0, parse["maxErrorBudget"].asDouble())
        assertEquals(6, parse["trimmingWindowSize"].asInt())
        assertEquals(false, parse["unstranded"].asBoolean())

        // parse stores the spec of its preset (default) in the header
        val fromMic = export(dir, "--mitool-file", parsedMic(dir).toString())
        assertEquals(preset, fromMic)
    }
}
