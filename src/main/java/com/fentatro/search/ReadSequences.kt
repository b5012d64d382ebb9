package com.fentatro.search

/**
 * A read as it comes from FASTQ input: one entry of [reads] per input file (R1, R2, ...), all
 * under one [id], the 0-based number of the read in the input.
 */
interface ReadSequences {
    val id: Long

    /** Same as [id]. */
    val index: Long get() = id

    val reads: List<AlignedHit>

    /** Number of reads: 1 for single-end input, 2 for paired-end. */
    val size: Int get() = reads.size

    /** The same reads under another id. */
    fun withId(id: Long): ReadSequences
}
