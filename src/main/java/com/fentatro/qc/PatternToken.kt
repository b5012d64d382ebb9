/*
 * Defines pattern tokens, which report search modes, weight and priority, trim ranges and build
 * matchers, plus a factory that parses a pattern string into them. Parsing tokenizes the string,
 * splits it at three separator kinds, turns each innermost group into pattern elements, then maps
 * each element to a concrete token. The result nests four lists: read variants, sequences,
 * sequence variants and one variant's tokens.
 */
package com.fentatro.qc

import com.fentatro.core.Range
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

interface PatternToken<S : Sequence<S>> {
    fun getSearchModes(): Set<SearchMode>
    fun getWeight(): Double
    fun getPriority(): Int
    fun trimRange(range: Range, side: Side, depth: Int): Range?
    fun createMatcher(context: SearchContext<S>): MatchSource<S>
    fun getTokens(): List<TagBoundary>

    companion object TokenFactory {
        fun <S : Sequence<S>> parse(alphabet: Alphabet<S>, s: String): List<List<List<List<PatternToken<S>>>>> {
            // The token types come from the alphabet, so which symbols are recognized depends on
            // it.
            val tokens = PatternTokenizer.tokenize(s, PatternTokenizer.tokenTypes(alphabet))

            // split into three nested levels by the separator tokens, then convert each innermost group to elements
            val elements = tokens
                .split { it == ReadVariantSeparator }
                .map { groupTokens ->
                    groupTokens
                        .split { it == SequenceSeparator }
                        .map { patternTokens ->
                            patternTokens
                                .split { it == SequenceVariantSeparator }
                        }
                }
                .map { group ->
                    group.map { pattern ->
                        pattern.map { variantTokens ->
                            PatternElement.fromTokens(alphabet, variantTokens)
                        }
                    }
                }

            // The nesting is kept as is; each innermost element list becomes a token list of the
            // same length and order.
            return elements.map { group ->
                group.map { pattern ->
                    pattern.map { variantElements ->
                        buildMatchers(alphabet, variantElements)
                    }
                }
            }
        }

        // Negating both values puts higher priority first and, on ties, higher weight first; with
        // priorities 2 and 5, the 5 token sorts ahead.
        fun <S : Sequence<S>> getPriorityComparator(): Comparator<PatternToken<S>> =
            compareBy<PatternToken<S>> { -it.getPriority() }.thenBy { -it.getWeight() }

        private fun <S : Sequence<S>> buildMatchers(alphabet: Alphabet<S>, list: List<PatternElement>): List<PatternToken<S>> {
            // This when is used as a value with no else branch, so it must cover every element
            // kind; AnySequenceElement becomes a greedy any-letter wildcard with zero minimum
            // length, no stated maximum and zero priority.
            return list.map {
                // Lowercase wildcard symbols are non-greedy and take the alphabet's wildcard
                // weight as priority; uppercase ones are greedy with infinite priority.
                when (it) {
                    is MotifElement -> MotifPattern(
                        motif = Motif.motifFromString(alphabet, it.motif),
                        tagBoundaries = it.getTagBoundaries()
                    )

                    is WildcardElement -> RepeatedWildcardPattern(
                        wildcard = alphabet.symbolToWildcard(it.symbol),
                        greedy = it.symbol.isUpperCase(),
                        priority = if (!it.symbol.isUpperCase()) {
                            AlphabetUtils.wildcardWeight(alphabet)
                        } else Double.POSITIVE_INFINITY,
                        lengthRange = it.lengthRange,
                        tagBoundaries = it.getTagBoundaries()
                    )

                    is TrimmableMotifElement -> TrimmableMotif(
                        motif = Motif.motifFromString(alphabet, it.motif),
                        trimmingSide = it.trimmingSide,
                        tagBoundaries = it.getTagBoundaries()
                    )

                    is SequenceBeginElement -> SequenceBeginPattern(it.getTagBoundaries())
                    is SequenceEndElement -> SequenceEndPattern(it.getTagBoundaries())
                    is AnySequenceElement -> RepeatedWildcardPattern(
                        wildcard = alphabet.getWildcardForAnyLetter(),
                        greedy = true,
                        priority = 0.0,
                        lengthRange = LengthBounds(0, null),
                        tagBoundaries = it.getTagBoundaries()
                    )
                }
            }
        }
    }
}
