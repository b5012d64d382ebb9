/*
 * Exports records from one or more mic inputs into FASTQ or FASTA files, each file built from its
 * own list of tags. run first checks the options and turns them into (path, tag names) pairs. It
 * then starts one writer thread per file, each fed through a 1024-slot buffer. Records are read
 * from every input in turn, and for each record the tag sequences for each file are concatenated
 * and put into that file's buffer under a shared header. Closing a sink sends a null end marker,
 * waits for its thread and rethrows any writer error, so sinks must be closed only after every
 * record has been put.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.blocks.Buffer

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.deprecated
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.pair
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.AlignedHit
import com.fentatro.search.FastaWriter
import com.fentatro.search.FastqRecord
import com.fentatro.search.FastqWriter
import com.fentatro.search.LongTagValue
import com.fentatro.search.MicRecordReader
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.StringTagValue
import com.fentatro.util.SmartProgressReporter

import java.nio.file.Path
import java.nio.file.Paths

class ExportFastq : CliktCommand(name = "export-fastq") {

    /**
     * In this deprecated form, each -OTAG=file entry maps one tag name to one output file, so each
     * such file holds a single tag.
     */
    val targetFiles by option("-O", help = "Tag names to output file names mapping (i.e. -OUMI=my_file.fastq.gz or -OR1=my_R1.fastq.gz)", hidden = true)
            .associate("=")
            .deprecated("Use `--fastq` instead, replacing `-OTAG_NAME=file_name.fastq.gz` with `--output-file file_name.fastq.gz TAG_NAME")
    val headerTags by option("--header-tag", "-t", metavar = "TAG_NAME", help = "Will add the sequence and quality score lines of the corresponding tags to the header line of exported fastq records").multiple()
    /**
     * Each entry pairs a file name with a `|`-separated tag list; the list is split later, in run.
     */
    val files by option(
            "--output-file",
            metavar = "file_name.(fastq[.gz]|fasta) TAG1|TAG2",
            help = "Files to write. First arg is file name, second - list of tags names separated by `|`.\nFor example, `--output-file R1.fastq.gz CELL|UMI --output-file R2.fastq.gz R1`"
    ).pair().multiple()

    val sources by argument(help = "Input *.mic file(s). When multiple files are given, their reads are concatenated in the order listed.")
            .path(mustExist = true).multiple(required = true).allWithType(InputFileType.MIC)

    override fun run(): Unit {
        // The two output styles exclude each other and one of them is required; both checks run
        // before any file is opened.
        if (files.isNotEmpty() && targetFiles.isNotEmpty())
            throw ValidationException("Could not specify both -O and --output-file", false)
        if (files.isEmpty() && targetFiles.isEmpty())
            throw ValidationException("Specify --output-file argument", false)

        // Both styles are normalised to (path, tag names): `R1.fastq.gz CELL|UMI` gives
        // (R1.fastq.gz, [CELL, UMI]), while `-OUMI=u.fastq` gives (u.fastq, [UMI]).
        val files = when {
            files.isNotEmpty() -> files.map { Paths.get(it.first) to it.second.split("|") }
            else -> targetFiles.map { Paths.get(it.value) to listOf(it.key) }
        }

        files.forEach { ValidationException.requireFileType(it.first, InputFileType.FASTQ, InputFileType.FASTA) }

        val sinks = files.map { (path, tagNames) ->
            val buffer = Buffer<AlignedHit>(1024)
            val port = buffer.createInputPort()
            // Each output file is written by its own thread, fed through the buffer
            var writerError: Throwable? = null
            val sinkThread = Thread {
                try {
                    // FASTA output keeps only the record header and the nucleotide sequence, so
                    // quality scores are dropped.
                    if (InputFileType.FASTA.matches(path))
                        FastaWriter<NucleotideSequence>(path.toFile()).use<FastaWriter<NucleotideSequence>, Unit> { writer ->
                            while (true) {
                                // A null from the buffer is the end-of-stream marker put there by
                                // the sink's close function.
                                val hit = buffer.take() ?: break
                                writer.write(hit.header, hit.read.sequence)
                            }
                        }
                    else
                        FastqWriter(path).use<FastqWriter, Unit> { writer ->
                            while (true) {
                                writer.write(buffer.take() ?: break)
                            }
                        }
                } catch (e: Throwable) {
                    // The error is stored rather than thrown here, so it surfaces on the main
                    // thread when the sink is closed.
                    writerError = e
                    // Keep consuming so the main loop is not blocked on a full buffer.
                    while (buffer.take() != null) {
                    }
                }
            }

            sinkThread.start()

            // Closing a sink sends the end-of-stream marker and waits for its writer thread
            ExportSink(tagNames, port) {
                port.put(null)
                sinkThread.join()
                // Rethrowing after join makes a failed writer fail the whole command, but only at
                // close time.
                writerError?.let { throw it }
            }
        }

        // Each sink's close function is wrapped as an AutoCloseable so the list can be closed when
        // reading ends.
        sinks.map { sink -> AutoCloseable { sink.closeFunction() } }.use {
            // This record counter is shared by all inputs, so numbering continues across files
            // instead of restarting, and the same number goes into every output file's record.
            var r = 0L

            sources.forEach { input ->
                MicRecordReader(input, 6).use { reader ->
                    val sinkTagInfos = sinks.map { sink ->
                        sink.tagNames.map { tagName ->
                            resolveTag(reader.header.tagsInfo, tagName, input)
                        }
                    }
                    // Only Sequence and SequenceAndQuality tags can become read sequences; any
                    // other type stops the export and names the input.
                    sinkTagInfos.forEach { infos ->
                        infos.forEach { info ->
                            if (info.valueType !in arrayOf(TagValueType.SequenceAndQuality, TagValueType.Sequence))
                                throw ValidationException("In input ${input.fileName}: could export only sequence tags $info", false)
                        }
                    }
                    val headerTagInfos =
                            headerTags.map { t -> resolveTag(reader.header.tagsInfo, t, input) }

                    SmartProgressReporter.startProgressReport("Exporting ${input.fileName}", reader)

                    while (true) {
                        val t = reader.take() ?: break
                        // The header holds the counter, the weight, then ` NAME|value` for each
                        // header tag, with sequence-and-quality values written as `seq|qual`; for
                        // example, record 0 with header tag UMI holding ACGT gives `0 W=<weight>
                        // UMI|ACGT`.
                        val header = buildString {
                            append("$r W=${t.weight}")
                            headerTagInfos.forEach { x ->
                                val v = t.tags.values[x.index]
                                append(" ${x.name}|")
                                when (v) {
                                    is LongTagValue -> append(v.value)
                                    is NucleotideTagValue -> append(v.sequence)
                                    is SequenceQualityTagValue -> append(v.data.sequence).append('|').append(v.data.quality)
                                    is StringTagValue -> append(v.text)
                                }
                            }
                        }

                        // For each file, tag values are concatenated in the listed order, so
                        // `CELL|UMI` yields the CELL sequence followed by UMI; reduce needs a
                        // non-empty list, which split always gives.
                        sinks.zip(sinkTagInfos).forEach { (sink, infos) ->
                            val sequence: NSequenceWithQuality = infos.map { info ->
                                t.tags.values[info.index].let { value ->
                                    when (value) {
                                        is LongTagValue -> throw UnsupportedOperationException()
                                        is StringTagValue -> throw UnsupportedOperationException()
                                        is SequenceQualityTagValue -> value.data
                                        is NucleotideTagValue -> NSequenceWithQuality(value.sequence)
                                    }
                                }
                            }.reduce { left, right -> left.concatenate(right) }

                            sink.input.put(FastqRecord(r, sequence, header))
                        }

                        ++r
                    }
                }
            }
        }
    }

    /**
     * A missing tag is reported together with the input file name, so a tag absent from only one
     * of several inputs is pinpointed.
     */
    private fun resolveTag(tagsInfo: TagsInfo, name: String, source: Path): TagInfo =
            tagsInfo.getOptional(name) ?: throw ValidationException("In input ${source.fileName}: tag `$name` not found")
}
