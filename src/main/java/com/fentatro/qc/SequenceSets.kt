/*
 * Loads sets of nucleotide sequences from three address kinds: a named class-path resource, a file
 * found by searching a list of directories, or inline base64. Sources whose name ends in .bin are
 * parsed by SequenceSet.read, and the others are read as one sequence per line. The search path
 * list is shared mutable state, so paths added through addSearchPath affect every later file
 * lookup.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.NucleotideSequence
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64

object SequenceSets {
    /**
     * Keys are lowercased so that loadBuiltin, which also lowercases its argument, matches names
     * case-insensitively.
     */
    private val builtinFiles = mapOf(
        "3M-febrary-2018" to "3M-february-2018.bin",
        "737K-august-2016" to "737K-august-2016.bin",
        "737K-april-2014_rc" to "737K-april-2014_rc.bin",
        "han-2014-cell1-row" to "han-2014-cell1-row.txt",
        "han-2014-cell2-column" to "han-2014-cell2-column.txt",
        "han-2014-cell3-plate" to "han-2014-cell3-plate.txt",
        "rhapsody-cell1" to "rhapsody-cell1.txt",
        "rhapsody-cell2" to "rhapsody-cell2.txt",
        "rhapsody-cell3" to "rhapsody-cell3.txt",
        "parse-bio-cell1" to "parse-bio-cell1.txt",
        "parse-bio-cell2" to "parse-bio-cell2.txt",
        "singleron-whitelist" to "singleron-whitelist.txt"
    ).mapKeys { it.key.lowercase() }

    val supportedBuiltins: List<String> = builtinFiles.keys.toList().sorted()

    /**
     * Searched in order, so the current directory wins over the code location; listOfNotNull drops
     * the code location when it is unavailable.
     */
    private val searchPaths: MutableList<Path> =
        listOfNotNull(
            Paths.get("."),
            javaClass.protectionDomain.codeSource?.location?.toURI()?.let { Paths.get(it) }
        ).toMutableList()

    /**
     * Tried in this order for each search path, with the empty suffix last so that a name given
     * with its extension also resolves.
     */
    val extensions = listOf(".bin", ".txt", "")

    private fun loadBuiltin(name: String): SequenceSet? {
        val file = builtinFiles[name.lowercase()] ?: return null

        object {}.javaClass.getResourceAsStream("/sequence_sets/$file")!!.use { targetIs: InputStream ->
            return if (file.endsWith(".bin")) {
                SequenceSet.read(targetIs)
            } else {
                SequenceSet().also { sequenceSet ->
                    targetIs.reader().forEachLine {
                        // Each resource line is used as it stands, without the trimming and
                        // blank-line skipping done for files.
                        val nSeq = NucleotideSequence(it)
                        sequenceSet.add(nSeq)
                    }
                }
            }
        }
    }

    fun addSearchPath(path: Path) {
        searchPaths.add(path)
    }

    fun load(address: String): SequenceSet {
        return when {
            address.startsWith("builtin:") -> {
                val name = address.substring("builtin:".length).trim()
                loadBuiltin(name)
                    ?: throw IllegalArgumentException("Unknown sequence set name: \"$name\"")
            }
            address.startsWith("file:") -> {
                val name = address.substring("file:".length).trim()
                // Path order is outer and suffix order inner: for "file:wl", with ./wl.txt present
                // and wl.bin under the code location, ./wl.bin is tried and then ./wl.txt is found
                // first.
                val path = searchPaths
                    .asSequence()
                    .flatMap { path -> extensions.asSequence().map { ext -> path.resolve(name + ext) } }
                    .firstOrNull { Files.exists(it) }
                    ?: throw IllegalArgumentException("Can't find sequence set with address $address")
                try {
                    // The format follows the resolved name, so "file:x.bin" tries x.bin.bin, then
                    // x.bin.txt, then x.bin, and reads a .bin match as binary but x.bin.txt as
                    // text.
                    if (path.toString().endsWith(".bin"))
                        Files.newInputStream(path).use { SequenceSet.read(it) }
                    else
                    Files.newBufferedReader(path, Charsets.UTF_8).use { reader ->
                        SequenceSet().also { sequenceSet ->
                            reader.lineSequence().forEach { line ->
                                val lineTrim = line.trim()
                                if (lineTrim.isNotEmpty())
                                    sequenceSet.add(NucleotideSequence(lineTrim))
                            }
                        }
                    }
                } catch (e: RuntimeException) {
                    // Only RuntimeExceptions gain the path in the message; I/O exceptions from
                    // opening the file propagate unchanged.
                    throw RuntimeException("Error while loading sequence set from $path", e)
                }
            }
            address.startsWith("binary:") -> {
                val base64 = address.substring("binary:".length).trim()
                // The MIME decoder ignores line breaks and other characters outside the base64
                // alphabet, so wrapped text decodes.
                SequenceSet.read(
                    Base64.getMimeDecoder().wrap(
                        ByteArrayInputStream(base64.toByteArray())
                    )
                )
            }
            else -> throw IllegalArgumentException(
                "Unsupported address type in \"$address\". " +
                        "Supported address types are \"builtin::xxx\" and \"file::xxx\"."
            )
        }
    }
}
