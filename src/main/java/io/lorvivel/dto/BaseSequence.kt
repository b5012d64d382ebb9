package io.lorvivel.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fentatro.core.Range
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.provider.SequenceProvider
import com.fentatro.search.FastaReader
import java.nio.file.Path

/**
 * Where a gene's nucleotide sequence comes from, written in the library as one string: either the
 * letters themselves, or `file:PATH#RECORD`, a record of a FASTA file. A relative PATH is taken
 * against the library file's directory, or the working directory when the library has no file.
 */
data class BaseSequence @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val origin: String
) {
    fun resolve(libraryPath: Path?, workingDirectory: Path?): SequenceProvider<NucleotideSequence> {
        val sequence = if (!origin.startsWith(FILE)) NucleotideSequence(origin) else {
            val file = origin.removePrefix(FILE).substringBefore('#')
            val record = origin.substringAfter('#', "")
            val base = libraryPath?.toAbsolutePath()?.parent ?: workingDirectory ?: Path.of("")
            readFastaRecord(base.resolve(file), record)
        }
        return InMemory(sequence)
    }

    private class InMemory(private val sequence: NucleotideSequence) : SequenceProvider<NucleotideSequence> {
        override fun size() = sequence.size()

        override fun getRegion(range: Range?): NucleotideSequence = sequence.getRange(range!!)

        override fun forceInitialize() {}
    }

    private companion object {
        const val FILE = "file:"

        /** The record whose header's first word is [name] (the first record for an empty name). */
        fun readFastaRecord(file: Path, name: String): NucleotideSequence =
            FastaReader(file.toFile(), NucleotideSequence.ALPHABET).use { reader ->
                generateSequence { reader.nextRecord() }
                    .firstOrNull { name.isEmpty() || it.description.trim().substringBefore(' ') == name }
                    ?.sequence ?: throw IllegalArgumentException("No record $name in $file")
            }
    }
}
