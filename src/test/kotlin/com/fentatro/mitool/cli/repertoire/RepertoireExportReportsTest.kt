package com.fentatro.mitool.cli.repertoire

import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.AssembleParams
import com.fentatro.mitool.repertoire.CallMutationsParams
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.mitool.repertoire.align.RepertoireAlignReport
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.Alignment
import com.fentatro.search.RalnReader
import com.fentatro.search.RalnWriter
import com.fentatro.search.RepertoireWriter
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.VariantFileReader
import cc.redberry.pipe.OutputPort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Containers written with a report in the footer, then read by export-reports and export-reports-table. */
class RepertoireExportReportsTest {
    private val parent = Parent("p1", NucleotideSequence("ACGTACGTAC"))

    private val header = RepertoireHeader(
        listOf(parent), TagsInfo(0, TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 0))
    ).addStep(RepertoireCommandDescriptor.AssembleCmd, AssembleParams(minVariantReads = 3))

    private val rvarHeader = header.addStep(
        RepertoireCommandDescriptor.CallMutationsCmd, CallMutationsParams(frameByParent = mapOf("p1" to 1))
    )

    private val report = RepertoireAlignReport(
        parents = 1, totalReadsProcessed = 10, aligned = 8, notAligned = 2,
        notAlignedReasons = mapOf(FragmentAligner.NotAlignedReason.NoAlignment to 2L),
        mergedReferenceFree = 5, mergedParentAnchored = 2, singleMate = 1, forwardStrand = 6, reverseStrand = 2,
        alignedByParent = mapOf("p1" to 8L), inputFiles = listOf("in.mic"), outputFiles = listOf("out.raln"),
        version = "test-version"
    )

    // one substitution T3 -> A
    private val mutations = Mutations.decode(NucleotideSequence.ALPHABET, "ST3A")
    private val read = NSequenceWithQuality(mutations.mutate(parent.seq).toString())
    private val fragment = AlignedFragment(
        "p1", Alignment(parent.seq, mutations, 12f), read, TagTuple(SequenceQualityTagValue(read)), 3L
    )

    private fun <T : Any> OutputPort<T>.drain(): List<T> = generateSequence { take() }.toList()

    private fun writeRaln(path: Path): Path = path.also {
        RalnWriter(it).use { w ->
            w.writeHeader(header)
            w.write(fragment)
            w.writeFooter(w.footer.addReport(RepertoireCommandDescriptor.AlignCmd, report))
        }
    }

    private fun writeRvar(path: Path): Path = path.also {
        RepertoireWriter(it).use { w ->
            w.writeHeader(rvarHeader)
            w.writeVariant(Variant("v1", "p1", read, mutations, 3, null, aaVariantKey = "a1"))
            w.writeAaVariant(
                AaVariant("a1", "p1", AminoAcidSequence("TYV"), Mutations(AminoAcidSequence.ALPHABET), 1)
            )
            w.setFooter(RepertoireFooter().addReport(RepertoireCommandDescriptor.AlignCmd, report))
        }
    }

    @Test
    fun ralnContainerRoundTripsAndExportReportsPrintsAndWritesItsFooterReports(@TempDir dir: Path) {
        val raln = writeRaln(dir.resolve("a.raln"))
        RalnReader(raln).use { reader ->
            assertEquals(header, reader.header)
            assertEquals(1L, reader.recordCount)
            val fragments = reader.file.openPort(AlignedFragment::class.java, reader.dataStart, 3).drain()
            assertEquals(listOf(fragment.copy(alignment = fragments[0].alignment)), fragments)
            assertEquals(fragment.alignment.toString(), fragments[0].alignment.toString())
            // the parent sequence is stored once, in the header
            assertSame(reader.header.parents[0].seq, fragments[0].alignment.sequence1)
        }

        val txt = dir.resolve("r.txt")
        val json = dir.resolve("r.json")
        RepertoireExportReports().parse(listOf("-r", txt.toString(), "-j", json.toString(), raln.toString()))
        val text = Files.readString(txt)
        assertTrue(text.startsWith("=== report: align ===\n"), text)
        assertTrue(text.contains("Aligned") && text.contains("parent p1"), text)
        assertFalse(text.contains("assemble"), text)
        val tree = ObjectMapper().readTree(json.toFile())
        assertEquals(listOf("align"), tree.fieldNames().asSequence().toList())
        assertEquals(10, tree["align"]["totalReadsProcessed"].asInt())
        assertEquals(2, tree["align"]["notAlignedReasons"]["NoAlignment"].asInt())

        // --step of a command without reports exports nothing
        RepertoireExportReports().parse(listOf("--step", "assign", "-r", txt.toString(), raln.toString()))
        assertEquals("", Files.readString(txt))
    }

    @Test
    fun rvarContainerRoundTripsAndExportReportsTableGivesOneRowPerFile(@TempDir dir: Path) {
        val rvar = writeRvar(dir.resolve("b.rvar"))
        VariantFileReader(rvar).use { reader ->
            assertEquals(rvarHeader, reader.header)
            // the frames call-mutations was given
            assertEquals(mapOf("p1" to 1), reader.header.parentFrames)
            assertEquals(1L, reader.variantCount)
            assertEquals(listOf(Variant("v1", "p1", read, mutations, 3, null, aaVariantKey = "a1")), reader.variants().drain())
            assertEquals(
                listOf(AaVariant("a1", "p1", AminoAcidSequence("TYV"), Mutations(AminoAcidSequence.ALPHABET), 1)),
                reader.aaVariants().drain()
            )
        }
        val raln = writeRaln(dir.resolve("a.raln"))

        val out = dir.resolve("sub/table.tsv")
        RepertoireExportReportsTable().parse(listOf("-o", out.toString(), raln.toString(), rvar.toString()))
        val lines = Files.readAllLines(out)
        assertEquals(3, lines.size)
        val columns = lines[0].split('\t')
        val rows = lines.drop(1).map { columns.zip(it.split('\t')).toMap() }
        assertEquals(listOf("a.raln", "b.rvar"), rows.map { it["fileName"] })
        for (row in rows) {
            assertEquals("test-version", row["mitoolVersion"])
            assertEquals("10", row["align.totalReads"])
            assertEquals("80.00", row["align.alignedPercent"])
            assertEquals("2", row["align.notAligned.NoAlignment"])
            assertEquals("", row["align.notAligned.TooManyIndels"])
            assertEquals("", row["assemble.ntVariants"])
        }

        RepertoireExportReportsTable().parse(listOf("-o", out.toString(), "--no-header", rvar.toString()))
        assertEquals(1, Files.readAllLines(out).size)
    }
}
