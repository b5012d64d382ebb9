package com.fentatro.mitool.container

import com.fentatro.app.ApplicationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.mitool.MiToolStepParams
import com.fentatro.mitool.data.CriticalThresholdCollection
import com.fentatro.mitool.data.MinGroupsPerGroup
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.MicRecordReader
import com.fentatro.search.MicRecordWriter
import com.fentatro.search.SequenceQualityTagValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class MicContainerTest {
    @TempDir
    lateinit var dir: Path

    private val header = MicHeader(
        MiToolParamsSpec("test-preset"),
        TagsInfo(
            0,
            TagInfo(TagType.Molecule, TagValueType.SequenceAndQuality, "UMI", 0),
            TagInfo(TagType.Targets, TagValueType.SequenceAndQuality, "R1", 1)
        ),
        MiToolStepParams()
    )

    private val footer = MicFooter(CriticalThresholdCollection(mapOf(MinGroupsPerGroup(listOf("UMI"), null) to 3.0)))

    private fun record(i: Int) = MicRecord(
        TagTuple(
            SequenceQualityTagValue(NSequenceWithQuality("ACGT".repeat(1 + i % 3))),
            SequenceQualityTagValue(NSequenceWithQuality("TTGCA".substring(i % 5)))
        ),
        1L + i % 4
    )

    private fun write(path: Path, records: List<MicRecord>) =
        MicRecordWriter(path).use { writer ->
            writer.writeHeader(header)
            records.forEach { writer.writeRecord(it) }
            writer.setFooter(footer)
        }

    @Test
    fun `header, records and footer read back as written`() {
        val path = dir.resolve("a.mic")
        // more records than one block holds
        val records = (0 until 2500).map { record(it) }
        write(path, records)

        MicRecordReader(path).use { reader ->
            assertEquals(header.tagsInfo, reader.header.tagsInfo)
            assertEquals(header.paramsSpec, reader.header.paramsSpec)
            assertEquals(footer.thresholds, reader.footer.thresholds)
            assertEquals(records.size.toLong(), reader.totalRecords)
            assertEquals(records, generateSequence { reader.take() }.toList())
            // every port starts from the first record
            assertEquals(records.take(3), reader.createPort().let { port -> List(3) { port.take() } })
        }
    }

    @Test
    fun `an unfinished or foreign file is rejected`() {
        val path = dir.resolve("a.mic")
        write(path, (0 until 10).map { record(it) })
        val bytes = Files.readAllBytes(path)

        val truncated = dir.resolve("truncated.mic")
        Files.write(truncated, bytes.copyOf(bytes.size - 5))
        assertThrows<ApplicationException> { MicRecordReader(truncated) }

        val foreign = dir.resolve("foreign.mic")
        Files.write(foreign, "NOT.A.MIC.FILE".toByteArray() + bytes.copyOfRange(14, bytes.size))
        assertThrows<ApplicationException> { MicRecordReader(foreign) }
    }
}
