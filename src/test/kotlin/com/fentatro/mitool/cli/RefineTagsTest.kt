package com.fentatro.mitool.cli

import cc.redberry.pipe.util.toList
import com.fentatro.core.io.sequence.IO
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.refinement.TagCorrectorParameters
import com.fentatro.mitool.refinement.gfilter.SequenceExtractorsFactory
import com.fentatro.search.CountingPorts
import com.fentatro.search.SequenceMatcher
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.TagCorrector
import com.fentatro.search.TagValue
import com.fentatro.search.TempDestinations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RefineTagsTest {
    private class Rec(val tags: Array<TagValue>)

    private val parameters = TagCorrectorParameters(0.02, 0.001, 0.00001, 12, 2, 2, 3)

    /** A tag read with quality 30, or 10 at [lowAt]. */
    private fun tag(sequence: String, lowAt: Int = -1): TagValue = SequenceQualityTagValue(
        NSequenceWithQuality(
            NucleotideSequence(sequence),
            SequenceQuality(ByteArray(sequence.length) { if (it == lowAt) 10 else 30 }, true)
        )
    )

    private fun corrector(names: List<String>, whitelists: Map<Int, SequenceMatcher> = emptyMap()) = TagCorrector(
        parameters = parameters,
        tags = IO(names, whitelists, names.map { true }, emptyMap()),
        tempFilesFactory = TempDestinations.forName("refine-tags-test"),
        inputConcurrency = 2,
        outputConcurrency = 2
    )

    /** Both passes of refine-tags over [records]; the tag sequences of the records that are left. */
    private fun refine(corrector: TagCorrector, records: List<Rec>): List<List<String>> {
        corrector.feedTags(
            feed = CountingPorts.fromCollection(records),
            tagValuesExtractor = SequenceExtractorsFactory { error("no sequences are needed") },
            tagsWeightExtractor = { 1.0 },
            additionalValues = { it.tags }
        )
        corrector.finish()
        return corrector.joinRecords(CountingPorts.fromCollection(records)) { _, tags -> Rec(tags) }
            .toList()
            .map { rec -> rec.tags.map { (it as SequenceQualityTagValue).data.sequence.toString() } }
    }

    @Test
    fun `UMIs one substitution away from a frequent UMI are corrected to it`() {
        val records = List(100) { Rec(arrayOf(tag("ACGTACGTAC"))) } +
                List(2) { Rec(arrayOf(tag("ACGTACGTAA", lowAt = 9))) }
        val corrector = corrector(listOf("UMI"))

        val result = refine(corrector, records)

        assertEquals(List(102) { listOf("ACGTACGTAC") }, result)
        assertEquals(102, corrector.report.outputRecords)
        assertEquals(1, corrector.report.steps.single().directlyCorrectedDiversity)
    }

    @Test
    fun `a barcode with one error goes to its whitelist entry and barcodes off the whitelist are dropped`() {
        val whitelist = SequenceMatcher().apply { add(NucleotideSequence("AAAACCCCGG")) }
        val records = List(100) { Rec(arrayOf(tag("AAAACCCCGG"))) } +
                listOf(Rec(arrayOf(tag("AAAACCCCGT", lowAt = 9)))) +
                List(50) { Rec(arrayOf(tag("TTTTGGGGCC"))) }

        val result = refine(corrector(listOf("CELL"), mapOf(0 to whitelist)), records)

        assertEquals(List(101) { listOf("AAAACCCCGG") }, result)
    }

    @Test
    fun `with the default preset a high-quality tag one substitution from an abundant one joins it`(@TempDir dir: Path) {
        // 7 reads of cell AAAACCCC; one of AAAACGCC whose differing base is Q15 (all others Q40)
        val cells = List(7) { "AAAACCCC" } + "AAAACGCC" + List(5) { "GGGGTTTT" }
        val r1 = Files.write(dir.resolve("R1.fastq"), cells.withIndex().flatMap { (i, cell) ->
            val seq = cell + "ACGTACGT" + "GTAGTCAC" + "GGGGAAAA"
            listOf("@r$i", seq, "+", seq.indices.joinToString("") { if (i == 7 && it == 5) "0" else "I" })
        })
        val r2 = Files.write(dir.resolve("R2.fastq"), cells.indices.flatMap { listOf("@r$it", "CCCCTTTT", "+", "IIIIIIII") })
        val (parsed, refined, stat) = listOf("p.mic", "r.mic", "stat.tsv").map { dir.resolve(it).toString() }
        Parse.Cmd().parse(listOf("--pattern", "^(CELL:N{8})(UMI:N{8})GTAGTCAC(R1:*)\\^(R2:*)", "--no-stdout-report",
            r1.toString(), r2.toString(), parsed))

        main(arrayOf("refine-tags", "-t", "CELL", parsed, refined))

        TagStat().parse(listOf("-t", "CELL", refined, stat))
        assertEquals(listOf("CELL\tcount\tweight", "AAAACCCC\t8\t8", "GGGGTTTT\t5\t5"), Files.readAllLines(Path.of(stat)))
    }

    @Test
    fun `finishing before the tags are fed fails`() {
        assertThrows<IllegalStateException> { corrector(listOf("UMI")).finish() }
    }
}
