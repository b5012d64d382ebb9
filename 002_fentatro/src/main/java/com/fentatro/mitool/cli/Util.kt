/*
 * Helpers for CLI commands. They build FASTQ readers and writers from groups of paths and resolve
 * tag search results to sequences within mic records. They also write a report to a file under a
 * channel lock, and add clikt validators that reject paths matching none of the allowed file
 * types.
 */
package com.fentatro.mitool.cli

import com.fentatro.qc.ConcatFastqReader
import com.fentatro.qc.FastqReader
import com.fentatro.qc.FastqReaderList
import com.fentatro.qc.FastqWriter
import com.fentatro.qc.FileFastqReader
import com.fentatro.qc.PairedFastqReader
import com.fentatro.qc.PairedFastqWriter
import com.fentatro.qc.RawRecord
import com.fentatro.qc.RecordWriter
import java.nio.file.Path
import com.github.ajalt.clikt.parameters.arguments.ProcessedArgument
import com.github.ajalt.clikt.parameters.arguments.validate
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.validate
import com.fentatro.app.InputFileType
import com.fentatro.app.matches
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.qc.MicRecord
import com.fentatro.qc.SearchResult
import com.fentatro.util.Report
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.Locale

object Util {
    /**
     * Opens one file reader per path and combines them in a single FastqReaderList.
     */
    private fun readers(paths: List<Path>) =
            FastqReaderList(paths.map { FileFastqReader(it.toFile()) })

    /**
     * The outer list size picks the layout. One group gives a single reader, two groups give a
     * paired reader with one side per group, and any other count, including zero, concatenates the
     * groups.
     */
    fun seqReaderConcat(file: List<List<Path>>): FastqReader<RawRecord> = when (file.size) {
        1 -> readers(file[0])

        2 -> PairedFastqReader(
                readers(file[0]),
                readers(file[1]))

        else -> ConcatFastqReader(*file.map { readers(it) }.toTypedArray())
    }

    /**
     * For exactly two paths the files are read as a pair, not one after the other; three or more
     * are concatenated.
     */
    fun seqReader(file: List<Path>): FastqReader<RawRecord> = when (file.size) {
        1 -> FileFastqReader(file[0].toFile())

        2 -> PairedFastqReader(
                file[0].toFile(),
                file[1].toFile())

        else -> ConcatFastqReader(*file.map { FileFastqReader(it.toFile()) }.toTypedArray())
    }

    /**
     * Zero or more than two paths both fall to the throwing branch.
     */
    fun seqWriter(file: List<Path>): RecordWriter<RawRecord> = when (file.size) {
        1 -> FastqWriter(file[0].toFile())
        2 -> PairedFastqWriter(file[0].toFile(), file[1].toFile())
        else -> throw IllegalArgumentException("Can't create writer for more than two fastq files")
    }
}

fun List<SearchResult>.extractS(micRecord: MicRecord): List<NucleotideSequence> =
    map { it.extractS(micRecord) }

/**
 * The cast throws ClassCastException if the resolved payload is not a NucleotideSequence.
 */
fun SearchResult.extractS(micRecord: MicRecord): NucleotideSequence =
    micRecord.resolveSequence(this).payload.sequence as NucleotideSequence

fun Report.writeToStdoutAndTo(file: Path?) {
    // Called even when no file is given.
    AbstractPresetBundleRaw.prepare(this)
    file?.let {
        val bytes = AbstractPresetBundleRaw.toBytes(this, false)
        try {
            FileChannel.open(it.toFile().toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { fc ->
                AbstractPresetBundleRaw.lockChannel(fc).use {
                    // Truncating before writing stops older, longer content from surviving past
                    // the new bytes.
                    fc.truncate(0)
                    fc.write(ByteBuffer.wrap(bytes))
                }
            }
        } catch (e: IOException) {
            // Wraps the checked IOException so callers need not declare it.
            throw RuntimeException(e)
        }
    }

}

/**
 * Fails with a message when the path matches none of the given types.
 */
fun ProcessedArgument<Path, *>.withType(vararg fileTypes: InputFileType) =
    validate { f ->
        if (!fileTypes.any { f matches it })
            fail(f.notValidMessage(*fileTypes))
    }

fun ProcessedArgument<List<Path>, *>.allWithType(vararg fileTypes: InputFileType) =
    validate { list ->
        for (f in list)
            // The first non-matching path in the list stops validation.
            if (!fileTypes.any { f matches it })
                fail(f.notValidMessage(*fileTypes))
    }

fun OptionWithValues<List<Path>, *, *>.allWithType(vararg fileTypes: InputFileType) =
    validate { list ->
        for (f in list)
            if (!fileTypes.any { f matches it })
                fail(f.notValidMessage(*fileTypes))
    }

fun OptionWithValues<Path?, Path, Path?>.withType(vararg fileTypes: InputFileType) =
    validate { f ->
        if (!fileTypes.any { f matches it })
            fail(f.notValidMessage(*fileTypes))
    }

/**
 * A single type is reported by its lower-cased name, and several are listed with toString,
 * separated by commas.
 */
private fun Path.notValidMessage(vararg fileTypes: InputFileType): String = when {
    fileTypes.size == 1 -> "Require ${fileTypes.first().name.toLowerCase(Locale.ROOT)} file type, got $this"
    else -> "Require one of ${fileTypes.joinToString(
        transform = InputFileType::toString,
        separator = ", "
    )} file types, got $this"
}
