package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.app.ValidationException
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.AssignStatus
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.Assignment
import com.fentatro.search.NamedSequence
import com.fentatro.search.ParentRegionsResolver
import com.fentatro.search.RepertoireWriter
import com.fentatro.search.SequenceClassifier
import com.fentatro.search.VariantFileReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** `repertoire assign` and the rules behind it: the edit budget and the parent-regions overlay. */
class RepertoireAssignTest {
    private val parent = Parent("p1", NucleotideSequence("ACGTACGTACGT"))

    private fun variant(key: String, seq: String, reads: Long) = Variant(
        key, "p1", NSequenceWithQuality(seq), Mutations.EMPTY_NUCLEOTIDE_MUTATIONS, reads, null
    )

    @Test
    fun assignMarksExactNovelAndTiedVariantsAndReportsTheirReads(@TempDir dir: Path) {
        val input = dir.resolve("in.rvar")
        RepertoireWriter(input).use { w ->
            w.writeHeader(RepertoireHeader(
                listOf(parent), TagsInfo(0, TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 0))
            ))
            w.writeVariant(variant("exact", "ACGTACGTACGT", 5))
            w.writeVariant(variant("novel", "TTTTTTTTTTTT", 7))
            w.writeVariant(variant("tied", "AAAAAAAAAAAT", 2))
        }
        val known = dir.resolve("known.tsv")
        Files.writeString(known, "ID\tSequence\nK1\tACGTACGTACGT\nK2\tAAAAAAAAAAAC\nK3\tAAAAAAAAAAAG\n")
        val output = dir.resolve("out.rvar")
        val json = dir.resolve("report.json")

        RepertoireAssign().parse(listOf("--known", known.toString(), "--budget", "1", "-j", json.toString(),
            input.toString(), output.toString()))

        val byKey = VariantFileReader(output).use { r -> r.variants().toList().associateBy { it.variantKey } }
        assertEquals(AssignStatus.ASSIGNED, byKey.getValue("exact").assignStatus)
        assertEquals("K1", byKey.getValue("exact").knownNtKey)
        assertEquals(0, byKey.getValue("exact").nMutationsToKnown)
        assertEquals(AssignStatus.UNASSIGNED, byKey.getValue("novel").assignStatus)
        assertEquals(AssignStatus.AMBIGUOUS, byKey.getValue("tied").assignStatus)
        assertEquals(null, byKey.getValue("tied").knownNtKey)
        assertEquals(1, byKey.getValue("tied").nMutationsToKnown)

        val report = ObjectMapper().readTree(json.toFile())
        assertEquals(5L, report["ntAssigned"]["reads"].asLong())
        assertEquals(7L, report["ntUnassigned"]["reads"].asLong())
        assertEquals(1L, report["ntAmbiguous"]["variants"].asLong())
        assertEquals(3, Files.readAllLines(dir.resolve("out.known-nt.tsv")).size - 1)
    }

    @Test
    fun budgetIsTheLargestNumberOfEditsStillAssigned() {
        val known = listOf(NamedSequence("K1", NucleotideSequence("ACGTACGTACGT")))
        fun classify(query: String, budget: Int) =
            SequenceClassifier(NucleotideSequence.ALPHABET, known, budget).classify(NucleotideSequence(query))

        assertEquals(Assignment.Unassigned, classify("ACGTACGTACGA", 0))
        assertEquals(Assignment.Assigned("K1", 1), classify("ACGTACGTACGA", 1))
        assertEquals(Assignment.Unassigned, classify("ACGTACGTAGGA", 1))
        assertEquals(Assignment.Assigned("K1", 2), classify("ACGTACGTAGGA", 2))
    }

    @Test
    fun parentRegionsOutOfTheParentBoundsAreRejected(@TempDir dir: Path) {
        fun overlay(end: Int): Path = dir.resolve("regions-$end.json").also {
            Files.writeString(it, """{"version":1,"parents":{"p1":{"scheme":"vdj","regions":[
                {"name":"FR1","begin":0,"end":6},{"name":"CDR1","begin":6,"end":$end}]}}}""")
        }
        val applied = ParentRegionsResolver.applyParentRegions(
            listOf(parent), ParentRegionsResolver.readParentRegions(overlay(12)))
        assertEquals(listOf("FR1", "CDR1"), applied.single().regions.map { it.name })

        assertThrows(ValidationException::class.java) {
            ParentRegionsResolver.applyParentRegions(listOf(parent), ParentRegionsResolver.readParentRegions(overlay(13)))
        }
    }
}
