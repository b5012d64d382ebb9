package com.fentatro.mitool.cli.repertoire

import com.fentatro.app.ApplicationException
import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.RalnWriter
import com.fentatro.search.RepertoireWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A container is read only when it is complete and of the kind its extension says. */
class RepertoireContainerRulesTest {
    private val header = RepertoireHeader(
        listOf(Parent("p1", NucleotideSequence("ACGTACGTAC"))),
        TagsInfo(0, TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 0))
    )

    @Test
    fun truncatedOtherFormatOrTinyContainersAreRefused(@TempDir dir: Path) {
        val raln = dir.resolve("a.raln").also { p -> RalnWriter(p).use { it.writeHeader(header) } }
        val rvar = dir.resolve("a.rvar").also { p -> RepertoireWriter(p).use { it.writeHeader(header) } }
        // complete containers are read (no reports: an empty footer)
        assertTrue(readRepertoireContainerFooter(raln).reports.dataMap.isEmpty())
        assertTrue(readRepertoireContainerFooter(rvar).reports.dataMap.isEmpty())

        fun refused(path: Path) = assertThrows<ApplicationException> { readRepertoireContainerFooter(path) }.message!!

        // an interrupted write: the end marker is missing
        val truncated = dir.resolve("t.rvar")
        Files.write(truncated, Files.readAllBytes(rvar).let { it.copyOf(it.size - 3) })
        assertTrue(refused(truncated).contains("no end magic"))
        // a .raln renamed to .rvar: its begin marker is of the other format
        val renamed = Files.copy(raln, dir.resolve("renamed.rvar"))
        assertTrue(refused(renamed).contains("wrong begin magic"))
        // shorter than the markers
        val tiny = Files.write(dir.resolve("tiny.raln"), "RALN".toByteArray())
        assertEquals("Malformed *.raln file.", refused(tiny))
        // neither extension
        val other = Files.copy(raln, dir.resolve("a.mic"))
        assertThrows<ValidationException> { readRepertoireContainerFooter(other) }
    }
}
