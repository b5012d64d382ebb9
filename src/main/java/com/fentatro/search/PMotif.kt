/*
 * Turns a parsed list of pattern elements into a list of motifs, attaching tag begin and end
 * markers as boundary positions. build walks the elements in order, checks where '^' and '$' may
 * appear, buffers tag elements and hands them to the latest motif's withTags, and fuses
 * neighbouring fixed motifs. MotifMerger.merge turns tag elements into TagBoundary values and
 * resolves negative, end-relative positions when the motif length is known. After the loop, a
 * fixed motif and a neighbouring repeated letter at the end of the list move the letter's
 * mandatory repeats into the fixed string.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.mitool.pattern.syntax.Side

sealed interface PMotif {
    val boundaries: List<TagBoundary>

    fun withBoundaries(boundaries: List<TagBoundary>): PMotif

    fun withTags(tags: List<TagElement>, offset: Int): PMotif

    val length: Int?

    companion object MotifFactory {
        fun build(
            alphabet: Alphabet<*>,
            elements: List<PatternElement>
        ): List<PMotif> {
            val motifs: MutableList<PMotif> = ArrayList()
            val tagsBuffer: MutableList<TagElement> = ArrayList()
            for (element in elements) {
                // Read before the element is handled. True means no motif exists yet, so tags that
                // come before the first motif attach at position 0 instead of at its end.
                val isFirstBeforeTagProcessing = motifs.isEmpty()
                // After '$' only tag elements may follow, and they attach to the PrePSequenceEnd.
                if (!isFirstBeforeTagProcessing &&
                    motifs.last() is PrePSequenceEnd &&
                    element !is TagElement
                ) {
                    throw IllegalArgumentException("'$' is not allowed in the middle of pattern.")
                }
                when (element) {
                    is AnyFragment ->
                        motifs += PrePAnySequence()

                    is TagElement ->
                        tagsBuffer += element

                    is FixedLengthMotifFragment ->
                        motifs += PrePMotif(element.fragment)

                    is FlexibleLengthMotif ->
                        motifs += PrePRepeatedWildcard(element.letter, element.lengthRange)

                    is RangeElement ->
                        motifs += PrePTrimmableMotif(element.motif, element.trimmingSide)

                    is CaretElement -> {
                        // Leading tags do not count here, because they are still waiting in the
                        // buffer.
                        if (motifs.isNotEmpty()) {
                            throw IllegalArgumentException("'^' is not allowed in the middle of pattern.")
                        }
                        motifs += PrePSequenceBegin()
                    }

                    is DollarElement -> {
                        motifs += PrePSequenceEnd()
                    }

                    // The caller must strip separators first. Reaching this branch throws
                    // IllegalStateException.
                    BarElement, BackslashElement, DoubleBarElement -> error("Separators are split off before motifs are built.")
                }

                // Tags seen before the first motif wait until one appears. Later tags use offset
                // -1, the end of the latest motif, so a tag after "ATG" lands at 3.
                if (motifs.isNotEmpty() && tagsBuffer.isNotEmpty()) {
                    motifs[motifs.lastIndex] = motifs.last().withTags(tagsBuffer, if (isFirstBeforeTagProcessing) 0 else -1)
                    tagsBuffer.clear()
                }

                // Adjacent fixed motifs become one motif, and the second one's boundaries shift by
                // the first one's length. For example, "AC" then "GT" with a boundary at 0 gives
                // "ACGT" with that boundary at 2.
                if (motifs.size >= 2) {
                    val x = motifs[motifs.size - 2]
                    val y = motifs[motifs.size - 1]
                    val concatenated = if (x is PrePMotif && y is PrePMotif) x.concat(y) else null
                    if (concatenated != null) {
                        motifs.removeAt(motifs.lastIndex)
                        motifs[motifs.lastIndex] = concatenated
                    }
                }
            }

            // A fixed motif next to a repeated basic letter absorbs the letter's mandatory repeats
            if (motifs.size >= 2) {
                val x = motifs[motifs.size - 2]
                val y = motifs[motifs.size - 1]
                // Only the final two motifs are checked, and only once. The repeated symbol must
                // cover fewer basic letters than the alphabet and must have a nonzero minimum.
                when {
                    (x is PrePMotif
                            && y is PrePRepeatedWildcard
                            && alphabet.symbolToWildcard((y as PrePRepeatedWildcard).symbol).basicSize < alphabet.basicSize()
                            && (y as PrePRepeatedWildcard).lengthRange.min > 0) -> {
                        y as PrePRepeatedWildcard

                        // Example: "ATG" followed by C with minimum 2 becomes "ATGCC" plus a C
                        // wildcard with range lengthRange.minus(2). Boundaries at the wildcard's
                        // start move to position 3. Boundaries at its end (-1) stay on the
                        // wildcard.
                        val lengthRange = y.lengthRange
                        val adaptedLengthRange = lengthRange.minus(lengthRange.min)
                        val adaptedBoundaries = y.boundaries
                            .filter { it.position == 0 }
                            .map { it.withPosition(x.motif.length) }
                        val resultX = PrePMotif.of(
                            x.motif + y.symbol.toString().repeat(lengthRange.min),
                            x.boundaries + adaptedBoundaries
                        )
                        motifs[motifs.lastIndex - 1] = resultX
                        val resultY =
                            y.copy(
                                lengthRange = adaptedLengthRange,
                                tagBoundaries = y.boundaries.filter { it.position == -1 })
                        motifs[motifs.lastIndex] = resultY
                    }

                    (x is PrePRepeatedWildcard
                            && y is PrePMotif
                            && alphabet.symbolToWildcard((x as PrePRepeatedWildcard).symbol).basicSize < alphabet.basicSize()
                            && (x as PrePRepeatedWildcard).lengthRange.min > 0) -> {
                        x as PrePRepeatedWildcard

                        // Mirror case: with minimum 3 before "GT", the motif becomes "CCCGT". The
                        // wildcard keeps only its start boundaries, its end boundaries move to 3,
                        // and each of y's boundaries shifts by 3.
                        motifs[motifs.lastIndex - 1] =
                            x.copy(
                                lengthRange = x.lengthRange.minus(x.lengthRange.min),
                                tagBoundaries = x.boundaries.filter { it.position == 0 }
                            )

                        motifs[motifs.lastIndex] =
                            PrePMotif.of(
                                x.symbol.toString().repeat(x.lengthRange.min) + y.motif,
                                x.boundaries
                                    .filter { it.position == -1 }
                                    .map { it.withPosition(x.lengthRange.min) } +
                                        y.boundaries.map { it.withPosition(it.position + x.lengthRange.min) }
                            )

                    }
                    else -> {}
                }
            }
            return motifs
        }
    }

    class MotifMerger(
        val tags: List<SearchTagRangeInfo>,
        val offsets: LongArray
    ) {
        companion object {
            /**
             * Every new boundary gets the same position, with TagBegin giving Side.Left and TagEnd
             * giving Side.Right. With a known length, -1 on a length-4 motif becomes 4. With an
             * unknown length, negative positions stay as they are. The result is sorted by
             * TagBoundary's ordering.
             */
            fun merge(x: PMotif, elements: List<TagElement>, position: Int): PMotif {
                var tagBoundaries: List<TagBoundary> = elements.map { element ->
                    TagBoundary(
                        element.tagName,
                        when (element) {
                            is TagBegin -> Side.Left
                            is TagEnd -> Side.Right
                        },
                        position
                    )
                }

                x.length?.let { xLen ->
                    tagBoundaries = tagBoundaries.map { boundary ->
                        if (boundary.position < 0)
                            boundary.withPosition(boundary.position + xLen + 1)
                        else
                            boundary
                    }
                }

                return x.withBoundaries((x.boundaries + tagBoundaries).sorted())
            }
        }
    }
}
