package com.fentatro.mitool

import com.fentatro.app.ApplicationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.cli.ParamsBundleSpecBaseEmbedded
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PresetsTest {
    @Test
    fun defaultPresetResolvesWithParseParams() {
        val bundle = AbstractPresetBundleRaw.resolveBase(Presets.PresetResolver, MiToolParamsSpec("default").base)
        val parse = checkNotNull(bundle.parse)
        assertEquals("", parse.pattern)
        assertEquals(10.0, parse.maxErrorBudget)
        assertNotNull(bundle.refineTags)
        assertEquals(1, bundle.consensus.size)
    }

    @Test
    fun localPresetFromFileOverridesAndInheritsTheRest(@TempDir dir: Path) {
        Files.writeString(
            dir.resolve("mine.yml"), """
            inheritFrom: default
            parse:
              pattern: "^(UMI:N{8})(R1:*)"
              unstranded: true
              maxErrorBudget: 5.0
              trimmingQualityThreshold: 0
              trimmingWindowSize: 6
            """.trimIndent()
        )
        val name = "local:$dir/mine"
        assertTrue(Presets.PresetResolver.isExternalPreset(name))
        val bundle = Presets.PresetResolver.resolvePreset(name)
        assertEquals(5.0, bundle.parse!!.maxErrorBudget)
        assertEquals(true, bundle.parse!!.unstranded)
        // Sections the file lacks come from the preset it inherits from.
        assertEquals(Presets.PresetResolver.resolvePreset("default").refineTags, bundle.refineTags)
        // Packing embeds an external preset.
        assertEquals(ParamsBundleSpecBaseEmbedded(bundle), MiToolParamsSpec(name).pack().base)
    }

    @Test
    fun unknownPresetNamesFail() {
        val e = assertThrows<RuntimeException> { Presets.PresetResolver.resolvePreset("no-such-preset") }
        assertEquals("Error resolving \"no-such-preset\"", e.message)
        assertThrows<ApplicationException> { Presets.PresetResolver.resolvePreset("local:/no/such/dir/preset") }
    }
}
