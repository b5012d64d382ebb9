package com.fentatro.core

/**
 * Relative orientation of the two reads of a pair, as sequenced.
 */
enum class PairedEndReadsLayout {
    /** R1 on one strand, R2 on the other, reading towards each other (usual Illumina layout). */
    Opposite,

    /** Both reads on the same strand, R1 before R2. */
    CollinearDirect
}
