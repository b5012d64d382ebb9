package com.fentatro.mitool.cli

import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.consensus.AAssemblerParameters
import com.fentatro.mitool.consensus.KConsensusAssemblerParameters
import com.fentatro.mitool.consensus.KMapParameters
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.report.ConsensusReport
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.SequenceQualityTagValue
import com.github.ajalt.clikt.core.UsageError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class ConsensusTest {
    private val umi = TagInfo(TagType.Molecule, TagValueType.Sequence, "UMI", 0)
    private val r1 = TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 1)
    private val umiValue = NucleotideTagValue(NucleotideSequence("ACGTTGCA"))
    private val truth = Random(7).let { rnd -> (1..80).map { "ACGT"[rnd.nextInt(4)] }.joinToString("") }

    private fun params(minRecords: Int = 2, saveUnusedReads: Boolean = false) = Consensus.Params(
        KConsensusAssemblerParameters(
            AAssemblerParameters(4, LinearGapAlignmentScoring.getNucleotideBLASTScoring(-14), 40, 0.3f, 20, false, 45),
            KMapParameters.builder().k(5).useQ1Score(true).coreSequenceKMers(20)
                .coreSequenceRecordScore(10).neighbourhoodSize(1).build(),
            positiveMinQualityShare = 0.5f, positiveMinIntersectionQuality = 200,
            minRecordsPerConsensus = minRecords, maxIterationsPerConsensus = 6
        ),
        groupingTags = listOf("UMI"), payloadTags = listOf("R1"), saveUnusedReads = saveUnusedReads
    )

    /** A read of the true sequence, with a substitution at [errorAt] if given. */
    private fun read(errorAt: Int? = null): MicRecord {
        val letters = truth.toCharArray()
        if (errorAt != null)
            letters[errorAt] = if (letters[errorAt] == 'A') 'C' else 'A'
        val sequence = NSequenceWithQuality(NucleotideSequence(String(letters)), SequenceQuality.getUniformQuality(30, 80))
        return MicRecord(TagTuple(umiValue, SequenceQualityTagValue(sequence)), 1L)
    }

    private val group = Consensus.Cmd.Group(
        listOf(umiValue), listOf(read(), read(10), read(40), read(), read(70)), listOf()
    )

    private fun assemble(params: Consensus.Params, report: ConsensusReport.Builder): List<MicRecord> =
        GroupConsensusProcessor(params, report, listOf(r1), listOf(), TagsInfo(1, umi, r1), listOf(umi))
            .process(0L to group).second

    private fun report() = ConsensusReport.Builder(listOf("R1"), "", listOf(), listOf(), "test")

    @Test
    fun `a group of reads with a few errors gives one record of the true sequence weighing the group count`() {
        val report = report()
        val result = assemble(params(), report)

        assertEquals(1, result.size)
        val payload = (result[0].tags.values[1] as SequenceQualityTagValue).data
        assertEquals(truth, payload.sequence.toString())
        assertEquals(5L, result[0].weight)
        assertEquals(umiValue, result[0].tags.values[0])
        assertEquals(1L, report.consensuses.get())
        assertEquals(5L, report.readsInContigsTotal.get())
    }

    @Test
    fun `an inferred minimum above the group size drops the group, or passes its reads when unused reads are saved`() {
        // The inference truncates the stored threshold: 5.9 allows a group of 5 and 6.2 drops it.
        assertEquals(1, assemble(params(5.9.toInt()), report()).size)

        val report = report()
        assertTrue(assemble(params(6.2.toInt()), report).isEmpty())
        assertEquals(1L, report.groupsFilteredByCount.get())
        assertEquals(5L, report.readsFilteredByCount.get())

        assertEquals(group.records, assemble(params(6, saveUnusedReads = true), report()))
    }

    @Test
    fun `inferring and not inferring the minimum at once is a usage error`(@TempDir dir: Path) {
        val source = Files.createFile(dir.resolve("in.mic"))
        assertThrows<UsageError> {
            Consensus.Cmd().parse(listOf("--infer-min-records-per-consensus", "--dont-infer-min-records-per-consensus",
                source.toString(), dir.resolve("out.mic").toString()))
        }
    }
}
