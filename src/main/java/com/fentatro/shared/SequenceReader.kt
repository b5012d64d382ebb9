package com.fentatro.shared

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.search.AlignedHit
import com.fentatro.search.ReadSequences
import com.fentatro.search.ReadSequencesFile
import com.fentatro.search.ReadSequencesPair
import com.fentatro.search.ReportingOutputPort
import com.fentatro.util.FileGroup

/**
 * Reads FASTQ file groups one after another as one input. The files of a group are read in
 * step, one read from each (R1, R2, ... of a record). Ids run 0, 1, ... across the groups, and
 * each read carries the placeholder values of its group's file names ([Read.fileTags]).
 *
 * @param replaceWildcards replace every wildcard base (such as N) by one of the bases it stands
 * for, with quality 0, so the reads hold basic letters only
 */
class SequenceReader(
    fileGroups: List<FileGroup>,
    private val replaceWildcards: Boolean
) : ReportingOutputPort<ReadSequences> {
    private val groups = fileGroups.toList()
    private var current = 0
    // The first files open here, on the caller's thread, so a missing input fails before any
    // output is written.
    private var port: ReportingOutputPort<ReadSequences>? = groups.firstOrNull()?.let { open(it) }
    private var nextId = 0L

    @Volatile
    private var finished = groups.isEmpty()

    /** A read of the input with the placeholder values of the file group it comes from. */
    class Read(
        override val id: Long,
        override val reads: List<AlignedHit>,
        val fileTags: List<String>
    ) : ReadSequences {
        override fun withId(id: Long): Read = Read(id, reads, fileTags)

        override fun toString(): String = "Read(id=$id, reads=$reads, fileTags=$fileTags)"
    }

    @Synchronized
    override fun take(): ReadSequences? {
        while (current < groups.size) {
            val p = port ?: open(groups[current]).also { port = it }
            val read = p.take()
            if (read != null) {
                val id = nextId++
                val reads = read.reads.map { r ->
                    AlignedHit(id, if (replaceWildcards) replaceWildcards(r.read, id) else r.read, r.header)
                }
                return Read(id, reads, groups[current].tags.map { it.second })
            }
            p.close()
            port = null
            ++current
        }
        finished = true
        return null
    }

    override fun getProgress(): Double =
        if (finished) 1.0
        else (current + (port?.progress?.takeUnless { it.isNaN() } ?: 0.0)) / groups.size

    override fun isFinished(): Boolean = finished

    @Synchronized
    override fun close() {
        finished = true
        port?.close()
        port = null
    }

    private companion object {
        /** One file is single-end; more files are read in step, R1 with R2 and so on. */
        fun open(group: FileGroup): ReportingOutputPort<ReadSequences> =
            group.files
                .map { ReadSequencesFile(it.toFile()) as ReportingOutputPort<ReadSequences> }
                .reduce { a, b -> ReadSequencesPair(a, b) }

        /**
         * Each wildcard takes one of its bases, picked from the read id and position so the same
         * input always gives the same reads.
         */
        fun replaceWildcards(seq: NSequenceWithQuality, id: Long): NSequenceWithQuality {
            val sequence = seq.sequence
            if (!sequence.containsWildcards()) return seq
            val alphabet = NucleotideSequence.ALPHABET
            val codes = ByteArray(sequence.size()) { sequence.codeAt(it) }
            val quality = seq.quality.data.clone()
            for (i in codes.indices) {
                if (!alphabet.isWildcard(codes[i])) continue
                val bases = alphabet.codeToWildcard(codes[i]).basicCodes
                codes[i] = bases[Math.floorMod(id * 31 + i, bases.size.toLong()).toInt()]
                quality[i] = 0
            }
            return NSequenceWithQuality(NucleotideSequence(codes), SequenceQuality(quality, true))
        }
    }
}
