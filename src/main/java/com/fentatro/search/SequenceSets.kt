package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64

/**
 * Resolves sequence-set addresses of the form builtin:, file: or binary: into a SequenceMatcher.
 */
object SequenceSets {
    // Built-in sequence set names mapped to resource file names; names are matched case-insensitively
    private val builtinSets: Map<String, String> = mapOf(
        "visium-hd-bc1" to "visium_hd_bc1.bin",
        "visium-hd-bc2" to "visium_hd_bc2.bin",
        "3M-3pgex-may-2023" to "3M-3pgex-may-2023.bin",
        "3M-5pgex-jan-2023" to "3M-5pgex-jan-2023.bin",
        "3M-february-2018" to "3M-february-2018.bin",
        "737K-august-2016" to "737K-august-2016.bin",
        "737K-april-2014_rc" to "737K-april-2014_rc.bin",
        "737K-arc-v1" to "737K-arc-v1.bin",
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

    private val availableBuiltins: List<String> = builtinSets.keys.sorted()

    private fun loadBuiltin(name: String): SequenceMatcher? {
        // The name is lowercased to match the lowercased keys, so lookup ignores case. An unknown
        // name returns null, leaving the caller to report it.
        val fileName = builtinSets[name.lowercase()] ?: return null
        // Resources are served from /sequence_sets/...
        return SequenceSets::class.java.getResourceAsStream("/sequence_sets/$fileName")!!.use { stream ->
            if (fileName.endsWith(".bin"))
                // A .bin resource is a serialized matcher. Any other resource is read as one
                // sequence per line, without the trimming and blank-line skipping that file:
                // loading applies.
                SequenceMatcher.read(stream)
            else
                SequenceMatcher().also { i ->
                    stream.bufferedReader().forEachLine { i.add(NucleotideSequence(it)) }
                }
        }
    }

    /** User-extensible search paths (folders to scan for `file:` addresses). */
    private val searchPaths: MutableList<Path> = mutableListOf<Path?>(
        Paths.get("."), // working dir
        codeLocationIfAny()
    ).filterNotNull().toMutableList()

    /**
     * Add a folder to the search list used by `file:` addresses.
     */
    fun addSearchPath(path: Path) {
        // Paths are tried in insertion order after the working dir and code location, and the
        // first existing file wins. Each folder tries .bin, .txt, then no extension before the
        // next folder, so ./x.txt beats x.bin in a later folder.
        searchPaths.add(path)
    }

    /** Location of this class' jar or classes directory, if known. */
    private fun codeLocationIfAny(): Path? =
        SequenceSets::class.java.protectionDomain.codeSource?.location?.toURI()?.let { Paths.get(it) }

    /** Extensions we’ll try for file lookups (in order). */
    private val extensions = listOf(".bin", ".txt", "")

    /**
     * Load a sequence set from an **address**.
     *
     * Supported address forms:
     *  - `builtin:xxx` that references build-in resources
     *  - `file:xxx` references external file, searched with specific extensions in the search paths
     *  - `binary:xxx` references a Base64-encoded binary content of the sequence set
     */
    fun loadSequenceSet(address: String): SequenceMatcher =
        if (address.startsWith("builtin:"))
            // builtin:xxx
            address.substring("builtin:".length)
                .trim()
                .let { name ->
                    loadBuiltin(name)
                        ?: throw IllegalArgumentException("Unknown sequence set name: \"$name\"")
                }
        else if (address.startsWith("file:"))
            // file:xxx
            address
                .substring("file:".length)
                .trim()
                .let { fileName ->
                    // search path
                    val path = searchPaths.asSequence()
                        .flatMap { dir ->
                            extensions.asSequence()
                                .map { ext -> dir.resolve("$fileName$ext") }
                        }.firstOrNull { Files.exists(it) }
                        ?: throw IllegalArgumentException("Can't find sequence set with address $address")

                    // Any RuntimeException, including one from a malformed sequence line, is
                    // rethrown naming the file that failed.
                    try {
                        // A .bin file is a serialized matcher, as compress-sequence-set writes it;
                        // any other file is read as text.
                        if (path.fileName.toString().endsWith(".bin"))
                            Files.newInputStream(path).use { SequenceMatcher.read(it) }
                        else SequenceMatcher().also {
                            // Lines are trimmed and blank lines skipped, so trailing whitespace or
                            // empty lines do not become sequences.
                            Files.newBufferedReader(path).use { br ->
                                br.lineSequence()
                                    .map(String::trim)
                                    .filter(String::isNotEmpty)
                                    .forEach { l -> it.add(NucleotideSequence(l)) }
                            }
                        }
                    } catch (e: RuntimeException) {
                        throw RuntimeException("Error while loading sequence set from $path", e)
                    }
                }
        else if (address.startsWith("binary:")) {
            // binary:xxx
            address.substring("binary:".length)
                .trim()
                .let { data ->
                    val decoder = Base64.getMimeDecoder()
                    // The MIME decoder ignores line breaks inside the Base64 text. Decoding runs
                    // lazily as read consumes the stream.
                    SequenceMatcher.read(decoder.wrap(ByteArrayInputStream(data.toByteArray())))
                }
        }
        else
            // Unsupported address format
            throw IllegalArgumentException(
                "Unsupported address type in \"$address\". " +
                    "Supported address types are \"builtin::xxx\" and \"file::xxx\"."
            )
}
