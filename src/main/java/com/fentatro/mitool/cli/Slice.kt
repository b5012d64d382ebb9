/*
 * Copies from a FASTQ input only the reads whose numeric id is in a set, preserving input order.
 * The id set comes from exactly one of two options, either repeated `-i` values or a file with one
 * id per line, and is stored in a `TLongHashSet` for constant-time lookups. `run` opens a reader
 * and a writer through `Util` and pulls reads until the input is exhausted.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.required
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.transformAll
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import gnu.trove.set.hash.TLongHashSet
import java.nio.file.Files
import kotlin.text.Charsets

class Slice : CliktCommand(
    help = "Slice fastq[.gz] file by ids.",
    name = "slice"
) {
    val input by argument(help = "Input *.fastq or *.fastq.gz files to filter by ids")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .withType(InputFileType.FASTQ)
    val output by argument(help = "Output filtered by ids")
        .path()
        .withType(InputFileType.FASTQ)

    /**
     * Duplicate ids collapse into one set entry. In `--ids-file` every line goes through
     * `String::toLong`, so a blank or non-numeric line throws `NumberFormatException` while the
     * option is converted.
     */
    private val ids: TLongHashSet by mutuallyExclusiveOptions(
        option("-i", "--id", help = "List of read ids to export.")
            .long()
            .transformAll(showAsRequired = false) { TLongHashSet(it) },
        option("--ids-file", help = "File with list of read ids to export. Every id on separate line")
            .path(mustExist = true, canBeDir = false, mustBeReadable = true)
            .convert { TLongHashSet(Files.readAllLines(it, Charsets.UTF_8).map(String::toLong)) }
    ).required()

    override fun run() {
        Util.seqReader(listOf(input)).use { reader ->
            Util.seqWriter(listOf(output)).use { writer ->
                while (true) {
                    // `take` yields null at end of input, and returning here leaves both `use`
                    // blocks, which closes the writer and then the reader.
                    val read = reader.take() ?: return
                    if (read.id in ids) {
                        writer.write(read)
                    }
                }
            }
        }
    }
}
