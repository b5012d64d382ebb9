/*
 * Filters a FASTQ read stream down to the reads whose numeric ids appear in a set given either on
 * the command line or in a file. The command reads from the input through Util.seqReader, keeps
 * only the matching reads, and writes them through Util.seqWriter, with both closed by nested use
 * blocks.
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

class Slice : CliktCommand(
    help = "Slice fastq[.gz] file by ids.",
    name = "slice"
) {
    val input by argument(help = "Input *.fastq or *.fastq.gz files to filter by ids")
        .path(
            mustExist = true,
            canBeDir = false,
            mustBeReadable = true,
            )
        .withType(InputFileType.FASTQ)
    val output by argument(help = "Output filtered by ids").path()
        .withType(InputFileType.FASTQ)

    /**
     * Exactly one of the two sources must be given, and each becomes a TLongHashSet, so a repeated
     * id counts once. In the file, blank lines are skipped and the others are trimmed; a
     * non-numeric line makes toLong throw.
     */
    private val ids by
    mutuallyExclusiveOptions(
        option(
            "-i", "--id",
            help = "List of read ids to export."
        )
            .long()
            .transformAll(showAsRequired = false) { items -> TLongHashSet(items) },
        option(
            "--ids-file",
            help = "File with list of read ids to export. Every id on separate line"
        )
            .path(mustExist = true, canBeDir = false, mustBeReadable = true)
            // one read id per line
            .convert { file ->
                TLongHashSet(
                    file.toFile().readLines()
                        .filter { line -> line.isNotBlank() }
                        .map { line -> line.trim().toLong() }
                )
            }
    ).required()

    override fun run(): Unit =
        Util.seqReader(listOf(input)).use { fm ->
            Util.seqWriter(listOf(output)).use { t ->
                while (true) {
                    // A null from take marks the end of input and ends the loop.
                    val r = fm.take() ?: break
                    // Kept reads are written in input order.
                    if (ids.contains(r.id))
                        t.write(r)
                }
            }
        }

}
