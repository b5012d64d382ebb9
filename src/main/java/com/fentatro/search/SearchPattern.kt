/*
 * Defines the contract for a search pattern and builds patterns from pattern text. buildPatterns
 * parses the text into elements and splits them on double-bar, then backslash, then bar
 * separators. Each innermost chunk is turned into motifs, and each motif into a concrete
 * SearchPattern. comparator orders patterns for search by priority and then by bit score.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

public interface SearchPattern<S : Sequence<S>> {
    /**
     * Builds a matcher for the request; MotifPattern, for instance, throws for modes outside its
     * searchModes.
     */
    public fun createMatcher(request: SearchRequest<S>): Matcher<S>

    /**
     * Moves [range] across this pattern in the direction given by [side],
     * clamped to the bounds `[0, targetLength]`.
     */
    public fun nextEdgeRange(range: Range, side: Side, targetLength: Int): Range?

    public val searchModes: Set<SearchMode>

    /**
     * Bit score of a perfect hit, which comparator uses as its second key.
     */
    public val matchBitScore: Double

    /**
     * First key in comparator, where a higher value sorts earlier; MotifPattern uses 50.
     */
    public val priority: Int

    public val tagBoundaries: List<TagBoundary>

    public companion object {

        // The result nests, from the outside in, as double-bar groups, backslash groups, bar
        // groups, and then the patterns built from one bar chunk. Separator elements are dropped,
        // and adjacent or edge separators produce empty chunks.
        public fun <S : Sequence<S>> buildPatterns(
            alphabet: Alphabet<S>,
            pattern: String
        ): List<List<List<List<SearchPattern<S>>>>> {
            val tokens = MotifParser.parse(pattern, MotifParser.symbolPredicate(alphabet))
            return tokens
                .split(DoubleBarElement)
                .map { doubleBarChunk ->
                    doubleBarChunk
                        .split(BackslashElement)
                        .map { backslashChunk ->
                            backslashChunk
                                .split(BarElement)
                        }
                }
                .map { doubleBarChunk ->
                    doubleBarChunk.map { backslashChunk ->
                        backslashChunk.map { barChunk ->
                            PMotif
                                .MotifFactory
                                .build(alphabet, barChunk)
                        }
                    }
                }
                .map { doubleBarChunk ->
                    doubleBarChunk.map { backslashChunk ->
                        backslashChunk.map { motifs ->
                            motifs.createPatterns(alphabet)
                        }
                    }
                }
        }

        // Maps each parsed kind to its pattern class. The when has no else branch, so every kind
        // needs its own case. An any-sequence becomes a zero-cost wildcard run whose length ranges
        // from zero with no upper bound.
        private fun <S : Sequence<S>> List<PMotif>.createPatterns(alphabet: Alphabet<S>): List<SearchPattern<S>> =
            map { boundarySplitChunk ->
                when (boundarySplitChunk) {
                    is PrePMotif ->
                        MotifPattern(Motif2.create(alphabet, boundarySplitChunk.motif), boundarySplitChunk.boundaries)
                    is PrePRepeatedWildcard ->
                        PRepeatedWildcard(
                            wildcard = alphabet.symbolToWildcard(boundarySplitChunk.symbol),
                            requireExactMatch = boundarySplitChunk.symbol.isUpperCase(),
                            mismatchCost = when {
                                // A lowercase wildcard symbol tolerates mismatches at the
                                // alphabet's substitution cost, while an uppercase one demands an
                                // exact match, so any mismatch costs infinity.
                                !boundarySplitChunk.symbol.isUpperCase() -> CostTable.substitutionCost(alphabet)
                                else -> Double.POSITIVE_INFINITY
                            },
                            lengthRange = boundarySplitChunk.lengthRange,
                            tagBoundaries = boundarySplitChunk.boundaries
                        )
                    is PrePTrimmableMotif ->
                        TrimmableMotif(
                            Motif2.create(alphabet, boundarySplitChunk.motif),
                            boundarySplitChunk.trimmingSide,
                            boundarySplitChunk.boundaries
                        )
                    is PrePSequenceBegin ->
                        PSequenceBegin(boundarySplitChunk.boundaries)
                    is PrePSequenceEnd ->
                        PSequenceEnd(boundarySplitChunk.boundaries)
                    is PrePAnySequence ->
                        PRepeatedWildcard(
                            wildcard = alphabet.wildcardForAnyLetter,
                            requireExactMatch = true,
                            mismatchCost = 0.0,
                            lengthRange = MinMaxRange(0, null),
                            tagBoundaries = boundarySplitChunk.boundaries
                        )
                }
            }

        /**
         * Orders patterns by descending priority, then by descending match bit score.
         */
        public fun <S : Sequence<S>> comparator(): Comparator<SearchPattern<S>> =
            compareBy<SearchPattern<S>> { -it.priority } then compareBy { -it.matchBitScore }

        // Splits on every element equal to separator and keeps the order. The result always has
        // one more part than there are separators, so an empty list gives one empty part, and a
        // separator at either end leaves an empty part there.
        private fun List<PatternElement>.split(separator: PatternElement): List<List<PatternElement>> {
            // Starts with one open part so that elements before the first separator have somewhere
            // to go.
            val parts: MutableList<MutableList<PatternElement>> = mutableListOf(mutableListOf())
            for (element in this) {
                if (element == separator) {
                    parts.add(mutableListOf())
                } else {
                    parts.last().add(element)
                }
            }
            return parts
        }
    }

}
