package com.fentatro.search

/**
 * Reads taken together from several inputs (R1, R2, ...) under one id.
 */
class PairedReads(override val id: Long, override val reads: List<AlignedHit>) : ReadSequences {
    override fun withId(id: Long): PairedReads = PairedReads(id, reads)

    override fun toString(): String = "PairedReads(id=$id, reads=$reads)"
}
