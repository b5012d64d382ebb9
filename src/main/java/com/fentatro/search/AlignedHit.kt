package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/**
 * One FASTQ record: the 0-based number of the read in its input, the header line without the
 * leading '@', and the bases with their qualities. As [ReadSequences] it is a single-end read.
 */
class AlignedHit(
    override val id: Long,
    val read: NSequenceWithQuality,
    val header: String
) : ReadSequences, ReadSegment {
    override val reads: List<AlignedHit> get() = listOf(this)

    /** Same as [read]. */
    override val sequence: NSequenceWithQuality get() = read

    /** Same as [read]. */
    val quality: NSequenceWithQuality get() = read

    /** Seed of the per-read random generator of process-fastq: the read number. */
    val seed: Long get() = id

    override fun withId(id: Long): AlignedHit = AlignedHit(id, read, header)

    override fun transform(fn: (NSequenceWithQuality) -> NSequenceWithQuality): AlignedHit =
        AlignedHit(id, fn(read), header)

    override fun toString(): String = "AlignedHit(id=$id, header=$header, read=$read)"
}
