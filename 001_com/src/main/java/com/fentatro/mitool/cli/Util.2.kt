package com.fentatro.mitool.cli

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

import java.nio.file.Path

// Prints the report to stdout and writes its text and JSON forms to the given files, if any
fun writeToStdoutAndTo(
    report: Report,
    textFile: Path?,
    jsonFile: Path? = null,
    writeToStdout: Boolean = true
) {
    if (writeToStdout) AbstractPresetBundleRaw.a.a(report)
    if (textFile != null) AbstractPresetBundleRaw.a.b(textFile, AbstractPresetBundleRaw.a.a(report, false))
    if (jsonFile != null) AbstractPresetBundleRaw.a.b(jsonFile, AbstractPresetBundleRaw.a.b(report, false))
}

/**
 * A path passes if it matches at least one listed type. With no types given, every path fails.
 */
fun ProcessedArgument<Path, *>.withType(vararg fileTypes: InputFileType) =
    validate { path ->
        if (fileTypes.all { !path.matches(it) })
            fail(notValidMessage(path, fileTypes))
    }

/**
 * Each path is checked in order. The first mismatch fails with only that path named, and an empty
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
 * The check gets the non-null path, so leaving the option out is never rejected here.
 */
fun OptionWithValues<Path?, Path, Path>.withType(vararg fileTypes: InputFileType) =
    validate { path ->
        if (fileTypes.all { !path.matches(it) })
            fail(notValidMessage(path, fileTypes))
    }

/**
 * Type names are lowercased. One type gives "Require x file type"; several are joined with ", "
 * after "one of".
 */
private fun notValidMessage(path: Path, fileTypes: Array<out InputFileType>): String {
    return if (fileTypes.size == 1) "Require ${fileTypes.first().name.lowercase()} file type, got $path"
    else "Require one of ${fileTypes.joinToString(", ") { it.name.lowercase() }} file types, got $path"
}
