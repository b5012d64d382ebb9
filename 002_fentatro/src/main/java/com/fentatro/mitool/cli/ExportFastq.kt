/*
 * Exports every record of a .mic file into one or more FASTQ or FASTA files, each built from a
 * chosen list of tags. The main thread reads records in order and, for each output, concatenates
 * the sequences of that output's tags into a numbered record with a shared header suffix. It puts
 * that record into the output's buffer, and a separate thread per output drains the buffer into
 * its writer. Closing an output puts a null end marker into its buffer and joins its thread, so
 * all writers finish before the reader is closed.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.blocks.Buffer
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.associate
import com.github.ajalt.clikt.parameters.options.deprecated
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.pair
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.qc.FastaWriter
import com.fentatro.qc.FastqWriter
import com.fentatro.qc.MicRecordReader
import com.fentatro.qc.NumberedRecord
import com.fentatro.qc.RawRecord2
import com.fentatro.util.SmartProgressReporter
import java.nio.file.Path
import java.nio.file.Paths

class ExportFastq : CliktCommand(
    name = "export-fastq"
) {
    /**
     * Each `TAG=file` entry becomes an output holding just that one tag, appended after the
     * `--output-file` outputs.
     */
    val targetFiles: Map<String, String> by option(
        "-O", help = "Tag names to output file names mapping " +
                "(i.e. -OUMI=my_file.fastq.gz or -OR1=my_R1.fastq.gz)",
        hidden = true
    ).associate("=").deprecated(message = "Use `--fastq` instead, replacing `-OTAG_NAME=file_name.fastq.gz` " +
            "with `--output-file file_name.fastq.gz TAG_NAME")
    val headerTags: List<String> by option(
        "--header-tag", "-t", metavar = "TAG_NAME",
        help = "Will add the sequence and quality score lines of the corresponding tags to the header line of exported fastq records"
    ).multiple()
    /**
     * The second value of each pair is split on `|`, so `CELL|UMI` yields the tags CELL then UMI,
     * concatenated in that order.
     */
    val files: List<Pair<String, String>> by option(
        "--output-file", metavar = "file_name.(fastq[.gz]|fasta) TAG1|TAG2",
        help = "Files to write. First arg is file name, second - list of tags names separated by `|`.\n" +
                "For example, `--output-file R1.fastq.gz CELL|UMI --output-file R2.fastq.gz R1`"
    ).pair().multiple()
    val source: Path by argument(
        help = "Input *.mic file"
    ).path(mustExist = true).withType(InputFileType.MIC)

    override fun run() {
        MicRecordReader(source, 6).use { reader ->
            val files = files.map { (name, tags) -> Paths.get(name) to tags.split("|") } +
                    targetFiles.map { Paths.get(it.value) to listOf(it.key) }
            // Extensions are checked before any writer thread starts, so a bad name fails before
            // any output file is opened.
            for ((path, _) in files)
                ValidationException.requireFileType(path, InputFileType.FASTQ, InputFileType.FASTA)

            // Header tags are resolved once, up front, and reused for every record.
            val headerTags = headerTags.map { it to reader.findTag(it) }

            SmartProgressReporter.startProgressReport("Exporting reads", reader)

            val outputs = files.map { (path, tags) ->
                val buffer: Buffer<RawRecord2> = Buffer(1024)
                val input = buffer.createInputPort()
                val thread = Thread {
                    // A FASTA output gets only the header and the sequence, so quality scores are
                    // not written.
                    if (InputFileType.FASTA.matches(path)) {
                        FastaWriter(path.toFile()).use { writer ->
                            while (true) {
                                // The null put by the close function ends this loop, letting the
                                // writer close and the thread finish.
                                val record = buffer.take() ?: break
                                writer.write(record.header(), record.second.sequence)
                            }
                        }
                    } else {
                        FastqWriter(path).use { writer ->
                            while (true) {
                                val record = buffer.take() ?: break
                                writer.write(record)
                            }
                        }
                    }
                }.apply { start() }
                // Each tag name is looked up once per output, not per record.
                val foundTags = tags.map { reader.header.findTag(it) }
                // The close function must run once reading ends, or the writer thread never sees
                // the end marker and never exits.
                ExportOutput(foundTags, input) {
                    input.put(null)
                    thread.join()
                }
            }

            val closeables = outputs.map { output -> AutoCloseable { output.closeFunction() } }
            // Closes every output, even if some of them fail, and rethrows the collected failures
            object : AutoCloseable {
                override fun close() {
                    var error: RuntimeException? = null
                    for (closeable in closeables) {
                        try {
                            closeable.close()
                        } catch (e: Throwable) {
                            // The first failure becomes the cause of the thrown exception, and
                            // later ones are attached as suppressed.
                            if (error == null) error = RuntimeException(e)
                            else error.addSuppressed(e)
                        }
                    }
                    if (error != null) throw error
                }
            }.use { _ ->
                var recordNumber = 0L
                while (true) {
                    val record = reader.take() ?: break
                    // Record 0 with weight 3 and header tag UMI gives a suffix like `0 W=3
                    // UMI|ACGT|IIII`, where the last two fields are the UMI's sequence and
                    // quality.
                    val headerSuffix = buildString {
                        append(recordNumber.toString()).append(" W=").append(record.weight)
                        headerTags.forEach { (name, tag) ->
                            val (seq, q) = record.resolveSequence(tag).sequence()
                            append(' ').append(name).append('|').append(seq).append('|').append(q)
                        }
                    }
                    // Every output gets the same record number and header suffix, so records in
                    // different files line up by number. The tag list is never empty, because
                    // splitting always yields at least one element, so reduce always has something
                    // to combine.
                    outputs.forEach { out ->
                        out.input.put(NumberedRecord(
                            recordNumber, out.tags
                                .map { record.resolveSequence(it).sequence() }
                                .reduce { a, b -> a.concatenate(b) },
                            headerSuffix
                        ))
                    }
                    ++recordNumber
                }
            }
        }
    }
}
