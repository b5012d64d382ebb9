package com.fentatro.mitool.cli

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
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale

fun List<SearchResult>.extractS(micRecord: MicRecord): List<NucleotideSequence> =
    map { it.extractS(micRecord) }

fun SearchResult.extractS(micRecord: MicRecord): NucleotideSequence =
    micRecord.resolveSequence(this).payload.sequence as NucleotideSequence

fun Report.writeToStdoutAndTo(file: Path?) {
    AbstractPresetBundleRaw.prepare(this)
    // A null path writes no file.
    file?.let {
        // Bytes are produced before the file is opened, so a serialization failure leaves any
        // existing file untouched.
        val bytes = AbstractPresetBundleRaw.toBytes(this, false)
        try {
            FileChannel.open(it.toFile().toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { fc ->
                AbstractPresetBundleRaw.lockChannel(fc).use {
                    // The file is opened without TRUNCATE_EXISTING, so truncating while the lock
                    // is held clears old content; otherwise a shorter report would leave the
                    // previous file's tail bytes behind.
                    fc.truncate(0)
                    fc.write(ByteBuffer.wrap(bytes))
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

}

fun ProcessedArgument<Path, *>.withType(vararg fileTypes: InputFileType) =
    validate { f ->
        if (!fileTypes.any { f matches it })
            fail(f.notValidMessage(*fileTypes))
    }

fun ProcessedArgument<List<Path>, *>.allWithType(vararg fileTypes: InputFileType) =
    validate { list ->
        for (f in list)
            // An empty list passes; validation fails at the first path matching none of the types.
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

private fun Path.notValidMessage(vararg fileTypes: InputFileType): String = when {
    // Locale.ROOT keeps lowercasing independent of the default locale, e.g. no dotless i under
    // Turkish.
    fileTypes.size == 1 -> "Require ${fileTypes.first().name.toLowerCase(Locale.ROOT)} file type, got $this"
    else -> "Require one of ${fileTypes.joinToString(
        transform = InputFileType::toString,
        separator = ", "
    )} file types, got $this"
}
