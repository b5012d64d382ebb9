/*
 * Reads every FASTA record from a file into a list of Parent entries, and fails with an
 * IllegalArgumentException when the file yields none.
 */
package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.Parent
import java.nio.file.Path

object ParentSequenceReader {
    @JvmStatic
    fun readParents(path: Path): List<Parent> {
        val parents = ArrayList<Parent>()
        FastaReader(
            path.toFile(),
            NucleotideSequence.ALPHABET
        ).use { reader ->
            while (true) {
                val record = reader.nextRecord() ?: break
                // Example: description " p1 clone A" trims to "p1 clone A", giving id "p1"; a tab
                // also ends the id.
                val id = record.description.trim().substringBefore(' ').substringBefore('\t')
                parents.add(Parent(id, record.sequence as NucleotideSequence))
            }
        }
        require(!parents.isEmpty()) { "No parent sequences found in $path" }
        return parents
    }
}
