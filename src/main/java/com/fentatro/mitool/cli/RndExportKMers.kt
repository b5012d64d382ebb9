/*
 * Writes one TSV row for every k-letter window of a sequence-and-quality tag in each record of a
 * .mic file. The payload tag and any info tags are looked up by name in the file header. The
 * payload tag's value type is checked before any output is written. Each row holds a 0-based
 * record counter, the record's info tag values, the k-mer and two quality numbers unpacked from
 * one packed value.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.search.MicRecordReader
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.KMerIndex.minTwoQualities
import com.fentatro.util.SmartProgressReporter
import kotlin.io.path.bufferedWriter

class RndExportKMers : CliktCommand(name = "rnd-export-kmers", hidden = true) {
    private val source by argument(
        help = "Input *.mic file")
        .path(mustExist = true)
        .withType(InputFileType.MIC)
    private val output by argument(
        help = "Output k-mer table")
        .path()
        .withType(InputFileType.TSV)
    private val infoTagsNames by option("-t", "--info-tag",
        help = "Tags to print along with k-mers.").multiple()
    private val payloadTagName by option("-p", "--payload-tag",
        help = "Tags to print along with k-mers.").required()
    private val k by option("-k", "--k-mer-size",
        help = "Letters in k-mer.").int().required()

    override fun run() {
        MicRecordReader(source, 6).use { reader ->
            val infoTags = infoTagsNames.map { reader.header.tagsInfo[it] }
            val payloadTag = reader.header.tagsInfo[payloadTagName]

            if (payloadTag.valueType != TagValueType.SequenceAndQuality)
                throw ValidationException("--payload-tag should be sequence", false)

            output.bufferedWriter(bufferSize = 1048576).use { writer ->
                writer.append("record\t")
                for (i in infoTagsNames)
                    writer.append(i).append('\t')
                writer.append("kmer\t")
                    .append("minq0\t")
                    .append("minq1")
                    .append('\n')

                // Counter shared by all k-mer rows of one record, so rows can be grouped back by
                // record.
                var c = 0L

                SmartProgressReporter.startProgressReport("Processing data", reader)
                while (true) {
                    val record = reader.take() ?: break
                    val infoTagString = infoTags.joinToString("\t") { ti ->
                        AbstractPresetBundleRaw.TagCells.tagToString(record.tags.values[ti.index])
                    }
                    // The !! requires every record to carry a value for the payload tag.
                    val payload = record.tags.values[payloadTag.index]!! as SequenceQualityTagValue
                    val sequence = payload.data.sequence.toString()
                    val quality = payload.data.quality
                    // With size 10 and k 4, x runs 0..6, giving 7 windows; when size is less than
                    // k the range is empty and the record yields no rows.
                    for (x in 0..payload.data.size() - k) {
                        val q2 = minTwoQualities(quality, x, x + k)
                        // The low byte and the remaining upper bits hold two qualities; a packed
                        // value of 0x1E14 gives q1 = 20 and q0 = 30.
                        val q1 = q2 and 0xFF
                        val q0 = q2 shr 8

                        // The initializer still sees the k-mer size k, because the new local k
                        // only shadows it after this declaration.
                        val k = sequence.substring(x, x + k)

                        // The tab after the info values is added only when info tags exist, so the
                        // row keeps the same column count as the header.
                        writer.append(c.toString()).append('\t')
                            .append(infoTagString).append(if (infoTags.isEmpty()) "" else "\t")
                            .append(k).append('\t')
                            .append(q1.toString()).append('\t')
                            .append(q0.toString())
                            .append('\n')
                    }

                    // Incremented even for records too short to produce a window, so counter
                    // values may be skipped in the output.
                    c++
                }
            }
        }
    }
}
