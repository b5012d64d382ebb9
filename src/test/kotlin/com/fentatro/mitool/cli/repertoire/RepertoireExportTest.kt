package com.fentatro.mitool.cli.repertoire

import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.AssignStatus
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.RepertoireFooter
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.RepertoireWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** export and export-qc on a .rvar of two variants of one parent, one of them with a substitution. */
class RepertoireExportTest {
    private val parent = Parent("p1", NucleotideSequence("ACGTACGTAC"))
    private val header = RepertoireHeader(
        listOf(parent), TagsInfo(0, TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 0))
    )

    // T3 -> A (0-based), written 1-based in the tables
    private val mutations = Mutations.decode(NucleotideSequence.ALPHABET, "ST3A")
    private val substituted = Variant(
        "v1", "p1", NSequenceWithQuality(mutations.mutate(parent.seq).toString()), mutations, 3, 2,
        aaVariantKey = "a1", assignStatus = AssignStatus.ASSIGNED
    )
    private val unchanged = Variant(
        "v2", "p1", NSequenceWithQuality(parent.seq.toString()), Mutations(NucleotideSequence.ALPHABET), 1, null,
        frameShift = true, assignStatus = AssignStatus.UNASSIGNED
    )

    // TYV -> TNV
    private val aaVariant = AaVariant(
        "a1", "p1", AminoAcidSequence("TNV"), Mutations.decode(AminoAcidSequence.ALPHABET, "SY1N"), 1
    )

    private fun writeRvar(path: Path, footer: RepertoireFooter = RepertoireFooter()): Path = path.also {
        RepertoireWriter(it).use { w ->
            w.writeHeader(header)
            w.writeVariant(substituted)
            w.writeVariant(unchanged)
            w.writeAaVariant(aaVariant)
            w.setFooter(footer)
        }
    }

    @Test
    fun exportWritesTheVariantsTableWithOneBasedMutationTextAndTheStateMatrix(@TempDir dir: Path) {
        val rvar = writeRvar(dir.resolve("in.rvar"))
        val prefix = dir.resolve("out/run").toString()
        RepertoireExport().parse(listOf(rvar.toString(), prefix))

        val rows = Files.readAllLines(Path.of("$prefix.variants.tsv")).map { it.split('\t') }
        val head = rows[0]
        val byKey = rows.drop(1).associate { row -> row[0] to head.zip(row).toMap() }
        assertEquals(setOf("v1", "v2"), byKey.keys)
        assertEquals("ST4A", byKey.getValue("v1")["mutations"])
        assertEquals("1", byKey.getValue("v1")["mutationCount"])
        assertEquals("ACGAACGTAC", byKey.getValue("v1")["ntSequence"])
        assertEquals("0.750000", byKey.getValue("v1")["readFraction"])
        assertEquals("ASSIGNED", byKey.getValue("v1")["assignStatus"])
        assertEquals("", byKey.getValue("v2")["mutations"])
        assertEquals("", byKey.getValue("v2")["moleculeCount"])
        assertEquals("true", byKey.getValue("v2")["frameShift"])

        assertEquals("a1\tp1\tSY2N\t1\tTNV\t1\t\t\t", Files.readAllLines(Path.of("$prefix.aa-variants.tsv"))[1])
        assertEquals(
            listOf("a1\tp1\t1\tT", "a1\tp1\t2\tN", "a1\tp1\t3\tV"),
            Files.readAllLines(Path.of("$prefix.aa-state-matrix.tsv")).drop(1)
        )
        assertEquals("p1\t0\t10\t3\tACGTACGTAC\tTYV", Files.readAllLines(Path.of("$prefix.parents.tsv"))[1])
        // the nt state matrix only with --nt-state-matrix
        assertFalse(Files.exists(Path.of("$prefix.nt-state-matrix.tsv")))
    }

    @Test
    fun exportQcCountsFromTheVariantsAndAddsBackTheDroppedOverLimitReads(@TempDir dir: Path) {
        val callMutations = RepertoireCallMutationsReport(
            readingFrameByParent = mapOf("p1" to 0), inputNtVariants = 4, frameShiftedVariants = 0,
            inFrameNtVariants = 4, aaMutationsExceededVariants = 2, aaMutationsExceededReads = 4,
            aaMutationsExceededMolecules = 1, aaMutationsExceededDropped = true, aaVariants = 1,
            aaVariantsWithSynonymousReplicates = 0, synonymousReplicateHistogram = mapOf(1 to 1),
            inputFiles = listOf("in.rvar"), outputFiles = listOf("out.rvar"), version = "test"
        )
        val rvar = writeRvar(
            dir.resolve("in.rvar"),
            RepertoireFooter().addReport(RepertoireCommandDescriptor.CallMutationsCmd, callMutations)
        )
        val prefix = dir.resolve("qc/run").toString()
        RepertoireExportQc().parse(listOf(rvar.toString(), prefix))

        val qc = ObjectMapper().readTree(Path.of("$prefix.qc.json").toFile())
        assertEquals(2, qc["ntVariants"].asInt())
        assertEquals(4, qc["totalReads"].asInt())
        assertEquals(true, qc["hasUmi"].asBoolean())
        assertEquals(1, qc["frameShiftReads"].asInt())
        assertEquals(0.25, qc["frameShiftReadFraction"].asDouble())
        // from the report: 4 dropped reads over 4 surviving + 4 dropped
        assertEquals(2, qc["aaMutationsExceededVariants"].asInt())
        assertEquals(0.5, qc["aaMutationsExceededReadFraction"].asDouble())
        assertEquals(0.75, qc["assignment"]["ASSIGNED"]["readFraction"].asDouble())
        assertEquals(0, qc["assignment"]["AMBIGUOUS"]["variants"].asInt())
        assertEquals(1, qc["novelVariants"].asInt())
        assertEquals(1, qc["synonymousReplicateHistogram"]["1"].asInt())
        val text = Files.readString(Path.of("$prefix.qc.txt"))
        assert(text.contains("4 reads (50.00%) — removed from this container")) { text }
    }
}
