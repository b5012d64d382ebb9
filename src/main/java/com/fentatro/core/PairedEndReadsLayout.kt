package com.fentatro.core

import com.fentatro.core.sequence.NSQTuple
import com.fentatro.search.ReadTarget

/**
 * Relative orientation of the two reads of a pair, as sequenced.
 */
enum class PairedEndReadsLayout {
    /** R1 on one strand, R2 on the other, reading towards each other (usual Illumina layout). */
    Opposite,

    /** Both reads on the same strand, R1 before R2. */
    CollinearDirect;

    /**
     * The ways to read the tuple as one strand: a single read forward and reverse-complemented; a
     * pair with both reads brought onto one strand, in each of the two strand orientations (for
     * Opposite: R1 + rc(R2) and R2 + rc(R1); for CollinearDirect: R1 + R2 and rc(R2) + rc(R1)).
     */
    fun createTargets(tuple: NSQTuple): Array<ReadTarget> = when (tuple.size()) {
        1 -> arrayOf(ReadTarget.of(tuple, 0 to false), ReadTarget.of(tuple, 0 to true))
        2 -> when (this) {
            Opposite -> arrayOf(ReadTarget.of(tuple, 0 to false, 1 to true), ReadTarget.of(tuple, 1 to false, 0 to true))
            CollinearDirect -> arrayOf(ReadTarget.of(tuple, 0 to false, 1 to false), ReadTarget.of(tuple, 1 to true, 0 to true))
        }
        else -> throw IllegalArgumentException("Expected 1 or 2 reads, got ${tuple.size()}")
    }
}
