/*
 * Fixed-string motif whose tag boundaries are absolute, non-negative offsets into the string. The
 * init check rejects any negative position, so end-relative positions must be resolved before
 * construction.
 */
package com.fentatro.search

data class PrePMotif private constructor(
    val motif: String,
    private val tagBoundaries: List<TagBoundary>
) : PMotif {

    init {
        if (tagBoundaries.any { it.position < 0 }) throw IllegalArgumentException()
    }

    override val boundaries: List<TagBoundary>
        get() = tagBoundaries

    override val length: Int
        get() = motif.length

    constructor(motif: String) : this(motif, emptyList())

    fun concat(y: PrePMotif): PrePMotif = of(
        motif + y.motif,
        tagBoundaries + y.tagBoundaries.map {
            it.withPosition(it.position + motif.length)
        }
    )

    /**
     * Negative positions count from the end: -1 on "ACGT" becomes 4, the point after the last
     * letter.
     */
    override fun withBoundaries(boundaries: List<TagBoundary>): PMotif =
        of(
            motif,
            boundaries.map { boundary ->
                if (boundary.position < 0)
                    boundary.withPosition(motif.length + boundary.position + 1)
                else boundary
            }
        )

    override fun withTags(tags: List<TagElement>, offset: Int): PMotif =
        PMotif.MotifMerger.merge(this, tags, offset)

    companion object {
        fun of(
            motif: String,
            tagBoundaries: List<TagBoundary>
        ) = PrePMotif(motif, tagBoundaries)
    }
}
