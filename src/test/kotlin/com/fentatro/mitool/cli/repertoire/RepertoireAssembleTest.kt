package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.RepertoireHeader
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.Alignment
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.RalnWriter
import com.fentatro.search.VariantFileReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Parent M A K D L F in frame 0. */
internal val testParent = Parent("p1", NucleotideSequence("ATGGCCAAAGATCTGTTT"))

/**
 * A .raln of reads of the whole parent, one per (mutations, UMI): wild type with 4 reads of 3 UMIs,
 * SG3T (A2S) with 2, SC4T (A2V) with 1, and the off-frame DG3 with 2.
 */
internal fun writeTestRaln(dir: Path): Path {
    val umi = TagInfo(TagType.Molecule, TagValueType.Sequence, "UMI", 0)
    val reads = listOf("" to "AAAA", "" to "CCCC", "" to "GGGG", "" to "GGGG",
        "SG3T" to "AAAA", "SG3T" to "CCCC", "SC4T" to "AAAA", "DG3" to "AAAA", "DG3" to "CCCC")
    val path = dir.resolve("in.raln")
    RalnWriter(path).use { w ->
        w.writeHeader(RepertoireHeader(listOf(testParent), TagsInfo(0, umi)))
        for ((m, u) in reads) {
            val muts = Mutations.decode(NucleotideSequence.ALPHABET, m)
            val seq = muts.mutate(testParent.seq)
            w.write(AlignedFragment(
                testParent.id,
                Alignment(testParent.seq, muts, Range(0, testParent.seq.size()), Range(0, seq.size()), 0f),
                NSequenceWithQuality(seq, SequenceQuality.getUniformQuality(30, seq.size())),
                TagTuple(NucleotideTagValue(NucleotideSequence(u))), 1
            ))
        }
    }
    return path
}

class RepertoireAssembleTest {
    @Test
    fun assemblesReadsIntoVariantsWithReadAndMoleculeCounts(@TempDir dir: Path) {
        val out = dir.resolve("out.rvar")
        val report = dir.resolve("report.txt")
        RepertoireAssemble().parse(listOf("-OminVariantReads=2", "-r", report.toString(),
            writeTestRaln(dir).toString(), out.toString()))
        VariantFileReader(out).use { r ->
            val variants = r.variants().toList()
            // SC4T has one read: below minVariantReads
            assertEquals(listOf("" to (4L to 3L), "DG3" to (2L to 2L), "SG3T" to (2L to 2L)),
                variants.map { it.ntMutations.encode() to (it.readCount to it.moleculeCount) }
                    .sortedBy { it.first })
            assertEquals(listOf(testParent), r.header.parents)
            val rep = r.footer.reports.reports(RepertoireCommandDescriptor.AssembleCmd).single()
            assertEquals(listOf(9L, 1L, 1L), listOf(rep.inputFragments, rep.lowCoverageVariants, rep.lowCoverageReads))
            assertTrue(rep.readConservation)
        }
        assertTrue(Files.readString(report).contains("Distinct nt variants"))
    }
}
