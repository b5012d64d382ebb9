/*
 * Turns a parsed pattern into an ordered list of search steps and runs them on a sequence. The
 * Builder sorts the pattern elements and gives each one a search mode based on which neighbours
 * are already placed. It also checks group names across variants. The finished plan indexes tag
 * boundaries in lookup, and findBest drives a Search to keep the hit with the top score.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.search.TagBoundaryKey

data class SearchPlan<S : Sequence<S>>(
    internal val pattern: List<SearchPattern<S>>,
    internal val steps: List<SearchPlanStep>,
    internal val settings: SearchSettings,
    internal val variantId: Int,
) {
    /**
     * Each pattern element must get exactly one step, and no two steps may point at the same
     * element.
     */
    init {
        assert(pattern.size == steps.size)
        assert(steps.map { it.patternElementIdx }.toSet().size == pattern.size)
    }

    /**
     * Maps each tag boundary, keyed by name and side, to its element index and position; if two
     * boundaries share a key, toMap keeps the later one.
     */
    val lookup: SearchInfo = SearchInfo(
        settings,
        pattern.mapIndexed { elementIdx, element ->
            element.tagBoundaries.map { boundary ->
                TagBoundaryKey(boundary.name, boundary.side) to SearchTagBoundaryInfo(elementIdx, boundary.position)
            }
        }.flatten().toMap()
    )

    /**
     * Returns null when there is no hit; otherwise keeps the first hit with the highest score,
     * because a later hit replaces it only when strictly better.
     */
    fun findBest(sequence: S): SearchMatch? {
        val search = Search(this, sequence)
        if (!search.advance()) return null

        var best = search.toHit()
        var bestScore = MatchDescriptor.Helpers.scoreOf(best)

        while (search.advance()) if (MatchDescriptor.Helpers.scoreOf(search) > bestScore) {
            best = search.toHit()
            bestScore = MatchDescriptor.Helpers.scoreOf(search)
        }

        return best
    }

    companion object Builder {
        private fun <S : Sequence<S>> buildPlan(
            pattern: List<SearchPattern<S>>,
            settings: SearchSettings,
            variantId: Int
        ): SearchPlan<S> {
            // Elements are visited in comparator order, and searched marks which indices already
            // have a step, so a neighbour counts as an anchor only if it sorts earlier. Example:
            // if only the middle of three elements supports FreeSearch and it sorts first, element
            // 0 becomes RightAttached and element 2 becomes LeftAttached.
            val steps = pattern
                .mapIndexed { patternElementIdx, element -> patternElementIdx to element }
                .sortedWith(compareBy(SearchPattern.comparator()) { it.second })
                .fold(Pair(BooleanArray(pattern.size), mutableListOf<SearchPlanStep>())) { (searched, steps), (patternElementIdx, element) ->
                    val searchMode = if (SearchMode.FreeSearch in element.searchModes) SearchMode.FreeSearch
                    else when {
                        // An end element without FreeSearch can only attach to its one inner
                        // neighbour, so a single-element pattern is rejected, and so is an end
                        // element whose neighbour has not been searched yet.
                        patternElementIdx == 0 ->
                            if (pattern.size == 1 || !searched[1]) throw IllegalArgumentException("Can't build search plan for the pattern. Leftmost part of the pattern has no anchor to the right.")
                            else SearchMode.RightAttached

                        patternElementIdx == pattern.size - 1 ->
                            if (pattern.size == 1 || !searched[pattern.size - 2]) throw IllegalArgumentException("Can't build search plan for the pattern. Rightmost part of the pattern has no anchor to the left.")
                            else SearchMode.LeftAttached

                        pattern.size >= 3 && searched[patternElementIdx - 1] && searched[patternElementIdx + 1] ->
                            SearchMode.MatchWholeRange

                        searched[patternElementIdx - 1] ->
                            SearchMode.LeftAttached

                        searched[patternElementIdx + 1] ->
                            SearchMode.RightAttached

                        else ->
                            throw IllegalArgumentException("Can't build search plan for the pattern.")
                    }
                    // A mode worked out from the neighbours still fails unless the element lists
                    // it as supported.
                    if (searchMode !in element.searchModes) throw IllegalArgumentException("Can't build search plan for the pattern. Unsupported search mode.")
                    searched[patternElementIdx] = true
                    steps.add(SearchPlanStep(patternElementIdx, searchMode, settings.run { bitBudget }))
                    Pair(searched, steps)
                }

            return SearchPlan(pattern, steps.second, settings, variantId)
        }

        /**
         * Sequence-variant index becomes variantId; group names must match across sequence
         * variants, be distinct across read patterns, and form the same set in every read variant.
         */
        private fun <S : Sequence<S>> buildVariants(
            alphabet: Alphabet<S>,
            patternText: String,
            settings: SearchSettings,
        ): List<List<SequenceSearchPlan<S>>> =
            SearchPattern.buildPatterns(alphabet, patternText)
                .map { it.map { it.mapIndexed { i, pattern -> buildPlan(pattern, settings, i) } } }
                .onEach { it.forEach { ValidationException.requireTheSame(it.map { it.lookup.pairsByName.keys }) { "Inconsistent groups across sequence variants" } } }
                .onEach { it.flatMap { it.first().lookup.pairsByName.keys }.let { ValidationException.requireDistinct(it) { "Some group names are not unique across read patterns" } } }
                .also { ValidationException.requireTheSame(it.map { it.flatMap { it.first().lookup.pairsByName.keys }.toSet() }) { "Inconsistent groups across read variants" } }
                .map { it.map { SequenceSearchPlan(it) } }

        fun buildNucleotide(patternText: String, settings: SearchSettings): List<List<SequenceSearchPlan<NucleotideSequence>>> {
            return buildVariants(NucleotideSequence.ALPHABET, patternText, settings)
        }
    }
}
