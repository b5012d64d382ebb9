/*
 * Prints FASTQ reads to the console with each base colored by its Phred quality, treating one
 * input file as single-end data and two as paired-end. run picks the path from the file count, and
 * both paths send the reader through filtered, which applies limit, skip and index selection
 * before each read is rendered by coloredNSequenceWithQuality. Colors come from a table built once
 * per command, indexed directly by quality, with qualities above MaxQ clamped to the last entry.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.filter
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.search.ConsoleColor
import com.fentatro.search.ConsoleReset
import com.fentatro.search.Palette
import com.fentatro.search.PairedFastqReader
import com.fentatro.search.ReadSequences
import com.fentatro.search.SingleFastqReader
import java.nio.file.Path

/**
 * Top of the quality color scale; every quality above it gets the same color as MaxQ.
 */
const val MaxQ = 40

class FormatFastq : CliktCommand(name = "format-fastq") {
    val limit: Long? by option("-n", "--limit",
        help = "Limit number of output sequences")
        .long()
    val skip: Long? by option("-s", "--skip",
        help = "Skip sequences before printing")
        .long()
    val indices: List<Long> by option("-i", "--index",
        help = "Skip sequences before printing")
        .long().multiple()
    val readStrand: Boolean by option("--read-strand",
        help = "Don't reverse second read in paired-end data")
        .flag()
    val source: List<Path> by argument(help = "Input *.fastq or *.fastq.gz files")
        .path(mustExist = true)
        .multiple(required = true)
        .allWithType(InputFileType.FASTQ)

    /**
     * Holds MaxQ + 1 colors, where entry q sits at palette position q / MaxQ, so q = 20 maps to
     * 0.5 and q = 40 to 1.0.
     */
    private val colors = (0..MaxQ).map {
        ConsoleColor(Palette.defaultPalette[it * 1.0 / MaxQ])
    }

    override fun run() {
        // Clikt already requires at least one file, so any count above two ends here with an
        // exception.
        when (source.size) {
            1 -> formatSingle(source[0])
            2 -> formatPaired(source[0], source[1])
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * A negative quality throws, because it would be an invalid index into colors.
     */
    private fun getColorForPhred(q: Byte) =
        when {
            q < 0 -> throw IllegalArgumentException()
            q > MaxQ -> colors[MaxQ]
            else -> colors[q.toInt()]
        }

    /**
     * The limit wraps the raw port and counts skipped records, so with limit 10 and skip 5 the
     * port stops after 15 records, the first 5 are dropped and 10 remain. Records removed by the
     * index filter also count against that limit.
     */
    private fun <T : ReadSequences> filtered(outputPort: OutputPort<T>): OutputPort<T> {
        // the limit also covers the records that are skipped below
        var port = when (limit) {
            null -> outputPort
            else -> AbstractPresetBundleRaw.limit(outputPort, limit!! + (skip ?: 0))
        }
        if (skip != null)
            for (i in 0 until skip!!)
                port.take()
        if (indices.isNotEmpty()) {
            val indicesSet = indices.toMutableSet()
            // remove returns true only the first time an index is met, so repeated indices print
            // once; indices fall after the skip, so a skipped index is never printed.
            port = port.filter { indicesSet.remove(it.index) }
        }
        return port
    }

    private fun coloredNSequenceWithQuality(s: NSequenceWithQuality): String {
        val sb = StringBuilder()
        // Starting from null forces an escape code before the first base.
        var currentColor: ConsoleColor? = null
        for (i in 0 until s.size()) {
            val qcolor = getColorForPhred(s.quality.value(i))
            // escape codes are written only when the color changes
            if (currentColor != qcolor)
                sb.append(ConsoleReset.resetCode).append((qcolor).escapeSequence)
            currentColor = qcolor
            sb.append(s.sequence.symbolAt(i))
        }
        // Resets the terminal after the last base so the color does not spill into later output.
        sb.append(ConsoleReset.resetCode)
        return sb.toString()
    }

    private fun formatSingle(r: Path) {
        SingleFastqReader(r.toFile()).use { reader ->
            CUtils.it(filtered(reader)).forEach {
                println(coloredNSequenceWithQuality(it.quality))
            }
        }
    }

    private fun formatPaired(r1: Path, r2: Path) {
        PairedFastqReader(r1.toFile(), r2.toFile()).use { reader ->
            CUtils.it(filtered(reader)).forEach {
                println("R1 -> " + coloredNSequenceWithQuality(it.reads[0].quality))
                // By default the second read is reverse-complemented before printing, and the
                // arrow direction in the prefix shows which orientation is displayed.
                if (readStrand)
                    println("R2 -> " + coloredNSequenceWithQuality(it.reads[1].quality))
                else
                    println("R2 <- " + coloredNSequenceWithQuality(it.reads[1].quality.reverseComplement))
                println()
            }
        }
    }
}
