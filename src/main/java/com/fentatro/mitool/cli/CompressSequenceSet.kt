/*
 * Reads nucleotide sequences, one per line, from a text file, adds each to a SequenceMatcher, and
 * writes the matcher's serialized bytes to the output file.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.SequenceMatcher
import java.nio.file.Files
import kotlin.text.Charsets

class CompressSequenceSet : CliktCommand(name = "compress-sequence-set") {
    val source by argument(help = "Input *.txt file with nucleotide sequences on each line")
        .path(mustExist = true, canBeDir = false)

    val destination by argument(help = "Output *.bin compressed sequence set")
        .path(canBeDir = false)

    override fun run() {
        val sm = SequenceMatcher()
        Files.newBufferedReader(source, Charsets.UTF_8).use {
            // Every line, including a blank one, is passed to NucleotideSequence as it stands.
            it.forEachLine { line ->
                sm.add(NucleotideSequence(line))
            }
        }
        val compressed = sm.serialize()
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(destination, compressed)
    }
}
