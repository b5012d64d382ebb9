/*
 * Motif that repeats one symbol over a length range and carries tag boundaries; withBoundaries
 * returns a copy, and length is set only when the range is fixed.
 */
package com.fentatro.search

data class PrePRepeatedWildcard private constructor(
    val symbol: Char,
    val lengthRange: MinMaxRange,
    private val tagBoundaries: List<TagBoundary>
) : ReportingPMotif {
    init {
        TagBoundary.checkSorted(tagBoundaries)
        // Tag boundaries may sit only at position 0 or -1.
        if (tagBoundaries.any { it.position != 0 && it.position != -1 }) throw IllegalArgumentException()
    }

    constructor(char: Char, lengthRange: MinMaxRange)
            : this(char, lengthRange, emptyList())

    override val boundaries: List<TagBoundary> get() = tagBoundaries

    override fun withBoundaries(list: List<TagBoundary>): PrePRepeatedWildcard = copy(tagBoundaries = list)

    override val length: Int? get() = if (lengthRange.isFixedLength) lengthRange.min else null
}
