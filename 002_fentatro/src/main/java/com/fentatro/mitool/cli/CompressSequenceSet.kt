/*
 * Reads a UTF-8 text file with one nucleotide sequence per line and adds each sequence to a
 * SequenceSet. It then writes the byte form of that set to the output path.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.qc.SequenceSet
import java.nio.file.Files

class CompressSequenceSet : CliktCommand(name = "compress-sequence-set") {

    val source by argument(
            help = "Input *.txt file with nucleotide sequences on each line")
            .path(mustExist = true, canBeDir = false)

    val destination by argument(
            help = "Output *.bin compressed sequence set")
            .path(canBeDir = false)

    override fun run() {
        val t = SequenceSet()

        // The use block closes the reader even if a line fails to become a sequence.
        Files.newBufferedReader(source, Charsets.UTF_8).use { reader ->
            reader.lineSequence().forEach {
                // Each line, including an empty one, is passed as is, with no trimming.
                t.add(NucleotideSequence(it))
            }
        }

        val bs = t.toBytes()

        // Files.write creates or truncates the destination.
        Files.write(destination, bs)
    }
}
