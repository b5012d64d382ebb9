/*
 * Provides helpers shared by the CLI commands. They pick a sequence reader or writer
 * implementation from the number of paths, print and save reports, and attach file-type validation
 * to Clikt path arguments and options. The reader and writer factories dispatch on list size
 * alone, so the number of files decides whether they are read singly, as a pair, or concatenated.
 * All four validators fail with text from `notValidMessage` when a path matches none of the
 * allowed types.
 */
package com.fentatro.mitool.cli

import com.fentatro.search.ReadSequencesConcat
import com.fentatro.search.ReadSequencesFile
import com.fentatro.search.ReadSequencesFileList
import com.fentatro.search.ReadSequencesPair
import com.fentatro.search.ReportingOutputPort
import com.fentatro.search.SequenceWriter
import com.fentatro.search.SequenceWriterFile
import com.fentatro.search.SequenceWriterFiles
import com.fentatro.search.SequenceWriterPair
import com.fentatro.search.ReadSequences
import java.nio.file.Files
import java.nio.file.Path
import com.github.ajalt.clikt.parameters.arguments.ArgumentDelegate
import com.github.ajalt.clikt.parameters.arguments.ProcessedArgument
import com.github.ajalt.clikt.parameters.arguments.validate
import com.github.ajalt.clikt.parameters.options.OptionDelegate
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.validate
import com.fentatro.app.InputFileType
import com.fentatro.app.matches
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.util.Report

object Util {
    /**
     * Each inner list becomes a `ReadSequencesFileList` read file after file. An empty outer list
     * falls to the `else` branch and concatenates no sources.
     */
    fun seqReaderConcat(inputGroups: List<List<Path>>): ReportingOutputPort<ReadSequences> =
        // one group is read as is, two groups as a pair, more groups are concatenated
        when (inputGroups.size) {
            1 -> ReadSequencesFileList(inputGroups[0].map { ReadSequencesFile(it.toFile()) })
            2 -> ReadSequencesPair(ReadSequencesFileList(inputGroups[0].map { ReadSequencesFile(it.toFile()) }),
                ReadSequencesFileList(inputGroups[1].map { ReadSequencesFile(it.toFile()) }))
            else -> ReadSequencesConcat(*inputGroups
                .map { ReadSequencesFileList(it.map { f -> ReadSequencesFile(f.toFile()) }) }
                .toTypedArray())
        }

    /**
     * The pair branch pairs file 0 with file 1, and an empty list concatenates no sources.
     */
    fun seqReader(inputGroups: List<Path>): ReportingOutputPort<ReadSequences> =
        // one file is read as is, two files as a pair, more files are concatenated
        when (inputGroups.size) {
            1 -> ReadSequencesFile(inputGroups[0].toFile())
            2 -> ReadSequencesPair(inputGroups[0].toFile(), inputGroups[1].toFile())
            else -> ReadSequencesConcat(*inputGroups
                .map { ReadSequencesFile(it.toFile()) }
                .toTypedArray())
        }

    /**
     * Three and four files take the same writer. Lists of five or more, and an empty list, throw
     * `IllegalArgumentException`.
     */
    fun seqWriter(outputFiles: List<Path>): SequenceWriter<ReadSequences> =
        when (outputFiles.size) {
            1 -> SequenceWriterFile(outputFiles[0].toFile())
            2 -> SequenceWriterPair(outputFiles[0].toFile(), outputFiles[1].toFile())
            3 -> SequenceWriterFiles(false, *outputFiles.toTypedArray())
            4 -> SequenceWriterFiles(false, *outputFiles.toTypedArray())
            else -> throw IllegalArgumentException("Can't create writer for more than 4 fastq files")
        }
}

// Prints the report to stdout and writes its text and JSON forms to the given files, if any
fun writeToStdoutAndTo(
    report: Report,
    textFile: Path?,
    jsonFile: Path? = null,
    writeToStdout: Boolean = true
) {
    if (writeToStdout) AbstractPresetBundleRaw.Helpers.reportText(report)
    // Stdout and the text file use the same builder, and the file call passes `false`.
    if (textFile != null) Files.writeString(textFile, AbstractPresetBundleRaw.Helpers.reportText(report, false))
    if (jsonFile != null) Files.writeString(jsonFile, AbstractPresetBundleRaw.Helpers.reportJson(report, false))
}

/** The same, called on the report. */
@JvmName("writeReportToStdoutAndTo")
fun Report.writeToStdoutAndTo(textFile: Path?, jsonFile: Path? = null, writeToStdout: Boolean = true) =
    writeToStdoutAndTo(this, textFile, jsonFile, writeToStdout)

/**
 * The check passes when the path matches at least one listed type. With no types given, `all` over
 * an empty array is true, so every path fails.
 */
fun ProcessedArgument<Path, *>.withType(vararg fileTypes: InputFileType) =
    validate { path ->
        if (fileTypes.all { !path.matches(it) })
            fail(notValidMessage(path, fileTypes))
    }

/**
 * Paths are checked in order and validation fails on the first one that matches no type; an empty
 * list passes.
 */
fun ProcessedArgument<List<Path>, *>.allWithType(vararg fileTypes: InputFileType) =
    validate { paths ->
        for (path in paths)
            if (fileTypes.all { !path.matches(it) })
                fail(notValidMessage(path, fileTypes))
    }

fun OptionWithValues<List<Path>, *, *>.allWithType(vararg fileTypes: InputFileType) =
    validate { paths ->
        for (path in paths)
            if (fileTypes.all { !path.matches(it) })
                fail(notValidMessage(path, fileTypes))
    }

/**
 * Clikt calls this validator only when the option has a value, so an absent option passes.
 */
fun OptionWithValues<Path?, Path, Path>.withType(vararg fileTypes: InputFileType) =
    validate { path ->
        if (fileTypes.all { !path.matches(it) })
            fail(notValidMessage(path, fileTypes))
    }

/**
 * For FASTQ alone this yields "Require fastq file type, got x"; for FASTQ and MIC it yields
 * "Require one of fastq, mic file types, got x".
 */
private fun notValidMessage(path: Path, fileTypes: Array<out InputFileType>): String {
    return if (fileTypes.size == 1) "Require ${fileTypes.first().name.lowercase()} file type, got $path"
    else "Require one of ${fileTypes.joinToString(", ") { it.name.lowercase() }} file types, got $path"
}
