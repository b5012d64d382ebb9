package com.fentatro.search

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path

/** Reads and writes the known-set side files beside a designed library. */
internal object KnownSetFiles {
    /**
     * Reads rows from a TSV file and extracts nucleotide sequences.
     *
     * @param path path to the TSV file
     * @param sequenceColumn name of the column containing sequences
     * @param keyColumn name of the key column (optional, generates "kv{N}" if not found)
     * @return list of (name, sequence) pairs
     */
    @JvmStatic
    fun readNucleotideKnownSet(
        path: Path,
        sequenceColumn: String,
        keyColumn: String,
    ): List<NamedSequence<NucleotideSequence>> = readRows(path, sequenceColumn, keyColumn) { seq ->
        NucleotideSequence(seq)
    }

    /**
     * Reads rows from a TSV file and extracts amino acid sequences.
     *
     * @param path path to the TSV file
     * @param sequenceColumn name of the column containing sequences
     * @param keyColumn name of the key column (optional, generates "kv{N}" if not found)
     * @return list of (name, sequence) pairs
     */
    @JvmStatic
    fun readAminoAcidKnownSet(
        path: Path,
        sequenceColumn: String,
        keyColumn: String,
    ): List<NamedSequence<AminoAcidSequence>> = readRows(path, sequenceColumn, keyColumn) { seq ->
        AminoAcidSequence(seq)
    }

    /**
     * Reads a known-set file and builds a named sequence from each non-blank row.
     *
     * The sequence column is looked up by name (case-insensitive) and must be present.
     * If a key column exists: uses its value if non-empty, else `kv{N}`. Otherwise uses `kv{N}`,
     * where N is the line number.
     *
     * @param path the file path
     * @param sequenceColumn name of sequence column (must be found)
     * @param keyColumn name of key column (optional)
     * @param toSequence converts the sequence text of a row
     * @return list of named sequences
     */
    private fun <S : Sequence<S>> readRows(
        path: Path,
        sequenceColumn: String,
        keyColumn: String,
        toSequence: (String) -> S,
    ): List<NamedSequence<S>> =
        BufferedReader(InputStreamReader(Files.newInputStream(path), Charsets.UTF_8), 8192).use { reader ->
            val headerLine = reader.readLine() ?: error("Empty known-set file $path")
            // Header names are trimmed so that padded column names still match.
            val header = headerLine.split('\t').map { it.trim() }
            // Matching ignores case, and the first matching column wins if a name repeats.
            val seqIndex = header.indexOfFirst { it.equals(sequenceColumn, ignoreCase = true) }
            require(seqIndex >= 0) { "Known-set file $path has no '$sequenceColumn' column (header: $header)" }
            // The index is -1 when there is no key column, so every row gets a generated `kv{N}`
            // name.
            val keyIndex = header.indexOfFirst { it.equals(keyColumn, ignoreCase = true) }
            // Starts at 1 for the header. It is bumped before each data row, so the first data row
            // is line 2 and gets the name "kv2".
            var lineNumber = 1
            reader
                .lineSequence()
                .mapNotNull { line ->
                    lineNumber++
                    val trimmed = line.trimEnd('\n', '\r')
                    // Blank rows are skipped but still advance the counter, so generated names
                    // follow the file's line numbers.
                    if (trimmed.isBlank()) return@mapNotNull null
                    val columns = trimmed.split('\t')
                    // Only a row too short to reach the sequence column is an error. An empty
                    // sequence cell is still passed to `toSequence`.
                    val sequence = columns.getOrNull(seqIndex)?.trim()
                        ?: error("Known-set $path line $lineNumber: missing sequence")
                    val key = if (keyIndex >= 0) {
                        // An empty key cell, or a row too short to reach the key column, falls
                        // back to `kv{line}`.
                        columns.getOrNull(keyIndex)?.trim().orEmpty().ifEmpty { "kv$lineNumber" }
                    } else {
                        "kv$lineNumber"
                    }
                    NamedSequence(key, toSequence(sequence))
                }
                .toList()
                .also { require(it.isNotEmpty()) { "Known-set file $path has no entries" } }
        }

    @JvmStatic
    fun writeKnownSets(library: DesignedLibrary, outputPrefix: String) {
        // The nucleotide side file is written only when the library holds nucleotide known sets.
        library.ntKnownSets?.let { nt ->
            val rows = nt.map { entry ->
                val knownAaKey = if (DesignedLibrary.isInFrame(entry.sequence)) {
                    // Only in-frame entries get an amino acid key, translated from frame 0.
                    val aa = AminoAcidSequence.translate(entry.sequence, 0)
                    // When known-aa artifacts exist, the key is taken from the stored key map.
                    // Otherwise it is computed by hashing the translation.
                    if (library.knownAaByKey != null) library.knownAaByKey!![aa] else AaKeyHasher.hash(aa)
                } else {
                    // Out-of-frame entries have no amino acid key.
                    null
                }
                DesignedLibrary.DesignedNtRow(entry.name, entry.sequence, knownAaKey)
            }
            // The file name is the output prefix plus a fixed suffix. An existing file is
            // overwritten.
            val path = java.nio.file.Path.of(outputPrefix + ".known-nt.tsv")
            BufferedWriter(
                OutputStreamWriter(Files.newOutputStream(path), Charsets.UTF_8),
                1 shl 13,
            ).use { writer ->
                writer.write("knownNtId\tntSequence\tknownAaKey\n")
                // A missing key is written as an empty field, so every row keeps three columns.
                for (row in rows) writer.write("${row.id}\t${row.seq}\t${row.knownAaKey ?: ""}\n")
            }
        }
        // The amino acid side file is written only when `knownAaPairs()` returns pairs.
        library.knownAaPairs()?.let { aa ->
            val path = java.nio.file.Path.of(outputPrefix + ".known-aa.tsv")
            BufferedWriter(
                OutputStreamWriter(Files.newOutputStream(path), Charsets.UTF_8),
                1 shl 13,
            ).use { writer ->
                writer.write("knownAaId\taaSequence\n")
                for ((key, seq) in aa) writer.write("$key\t$seq\n")
            }
        }
    }
}
