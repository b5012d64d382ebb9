package com.fentatro.mitool.cli

import com.fasterxml.jackson.core.type.TypeReference
import com.github.ajalt.clikt.core.CliktError
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.tree.TreeSearchParameters
import com.fentatro.search.JsonSupport
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.io.path.readText

/** Alphabet names accepted for search, with their short aliases. */
val SEARCH_ALPHABETS: List<Pair<String, Alphabet<*>>> = listOf(
    "nucleotide" to NucleotideSequence.ALPHABET,
    "nt" to NucleotideSequence.ALPHABET,
    "amino-acid" to AminoAcidSequence.ALPHABET,
    "aa" to AminoAcidSequence.ALPHABET
)

/** `--parameters` / `--identity` are alternatives: exactly one must be given. */
internal fun validateEditBudgetOptions(hasParameters: Boolean, hasIdentity: Boolean,
                                       indels: Boolean, indelPenalty: Double? = null) {
    // Equal flags mean both options or neither were given, and both cases are rejected.
    if (hasParameters == hasIdentity)
        throw CliktError("provide exactly one of --parameters or --identity")
    if (indels && !hasIdentity)
        throw CliktError("--indels applies only to --identity mode; with --parameters the " +
                "indel budget comes from maxDeletions/maxInsertions")
    // The cost of one indel relative to one substitution. It is meaningless without --indels,
    // so the pairing is enforced here rather than left to silently do nothing.
    if (indelPenalty != null) {
        if (!indels) throw CliktError("--indel-penalty prices the indels enabled by --indels; " +
                "it has no effect on its own")
        if (indelPenalty <= 0.0) throw CliktError("--indel-penalty must be positive (cost of one " +
                "indel relative to one substitution), got $indelPenalty")
    }
}

/**
 * Parse [TreeSearchParameters] from a raw JSON string, a JSON key/value, or a path to a JSON file
 * (the `--parameters` value). The value is treated as raw JSON when it starts with `{`, as a file
 * path when it names an existing file, and otherwise is wrapped as a JSON string literal and parsed,
 * so one implementation covers all three forms.
 */
internal fun parseTreeSearchParameters(spec: String): TreeSearchParameters {
    val s = spec.trim()
    val json = when {
        s.startsWith("{") -> s
        else -> {
            // A value that is not a valid path becomes null here and is parsed as a JSON string.
            val path = runCatching { Path.of(s) }.getOrNull()
            // A directory or missing file is not read. The value is then encoded as a JSON string,
            // so abc becomes "abc".
            if (path != null && Files.exists(path) && Files.isRegularFile(path)) path.readText()
            else JsonSupport.objectMapper().writeValueAsString(s)
        }
    }
    return try {
        JsonSupport.objectMapper().readValue(json, object : TypeReference<TreeSearchParameters>() {})
    } catch (e: Exception) {
        throw CliktError("Can't parse --parameters '$spec': ${e.message}")
    }
}

/** Read a TSV file, parsing fully and dropping empty lines; fail if there is no header line. */
internal fun readTsv(path: Path): Tsv {
    val reader = path.bufferedReader(bufferSize = 1 shl 20)
    reader.use {
        val iter = it.lineSequence().iterator()
        if (!iter.hasNext()) throw CliktError("Empty file: $path")
        // Only header cells are trimmed; data cells keep their whitespace.
        val header = iter.next().split('\t').map { c -> c.trim() }
        val rows = ArrayList<List<String>>()
        while (iter.hasNext()) {
            val line = iter.next()
            // Only fully empty lines are skipped; a line of spaces still becomes a row.
            if (line.isEmpty()) continue
            rows.add(line.split('\t'))
        }
        return Tsv(header, rows)
    }
}

/** Cell [idx], empty-string-safe outside the bounds of the row (lenient parsing). */
internal fun List<String>.cell(idx: Int): String = if (idx in indices) this[idx] else ""

/**
 * Separates the key cells so that cells ("ab","c") and ("a","bc") give different keys, as long as
 * no cell contains this character.
 */
private const val BUCKET_SEP = '\u0001'

/** Join the bucket-key cells of [row] across [idxs] into a single composite key. */
internal fun bucketKey(row: List<String>, idxs: IntArray): String {
    // With no key columns, every row gets the same key.
    if (idxs.isEmpty()) return ""
    val sb = StringBuilder()
    for (i in idxs.indices) {
        if (i > 0) sb.append(BUCKET_SEP)
        sb.append(row.cell(idxs[i]))
    }
    return sb.toString()
}

/** Parse an `--identity` value. A numeric value without a trailing `%` is a fraction (`0.9`);
 *  with a `%` it's a percentage (`90%` or `90.0%`). */
internal fun parseIdentity(spec: String): Double {
    val s = spec.trim()
    // A bare number is taken as a fraction: "90%" and "0.9" both give 0.9, while "90" gives 90.0
    // and fails the range check. Non-numeric text throws NumberFormatException here, not
    // CliktError.
    val frac = if (s.endsWith("%")) s.dropLast(1).trim().toDouble() / 100.0 else s.toDouble()
    if (frac <= 0.0 || frac > 1.0) throw CliktError("--identity must be in (0,1] or (0%,100%], got '$spec'")
    return frac
}
