package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.Range
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.pattern.search.SearchMode
import com.fentatro.mitool.pattern.syntax.Side

/**
 * Runs one search plan over one sequence by backtracking. Each plan step owns one pattern element.
 * advance() moves forward through the steps while matchers return hits, and steps back when a
 * matcher is exhausted.
 */
internal class Search<S : Sequence<S>>(
    /** Search execution plan  */
    plan: SearchPlan<S>,
    /** Sequence under search  */
    private val sequence: S,
) : MatchDescriptor {
    private val plan: SearchPlan<S>
    override val lookup
        get() = plan.lookup

    /**
     * Indexed by pattern element, not by step. An element keeps its placeholder until advance()
     * reaches the step that owns it.
     */
    private val searchers: Array<Matcher<S>>
    private val matches: Array<Match?>
    /**
     * The !! throws unless every element has a match, so read this only after advance() has
     * returned true.
     */
    override val entries: List<Match>
        get() = matches.map { it!! }

    fun toHit(): SearchMatch {
        return SearchMatch(plan.variantId, plan.lookup, matches.map { it!! })
    }

    /**
     * Start of the allowed region for idx: the end of the previous element's match, or 0 for the
     * first element. The previous element must already be matched.
     */
    private fun leftBoundary(idx: Int): Int {
        return if (idx > 0) {
            matches[idx - 1]!!.range.upper
        } else 0
    }

    private fun rightBoundary(idx: Int): Int {
        return if (idx < matches.size - 1) {
            matches[idx + 1]!!.range.lower
        } else sequence.size()
    }

    /**
     * Range allowed for the left edge of element idx. It starts at the nearest matched element to
     * the left and is widened by each unmatched element in between. Returns null if those elements
     * cannot fit.
     */
    private fun leftRange(idx: Int): Range? {
        val seqSize = sequence.size()
        // Get the first non-null match on the left of idx
        val leftMatchIdx = (idx - 1 downTo 0)
            .firstOrNull { matches[it] != null }
        var rangeOfLeft = if (leftMatchIdx != null) {
            // Take right boundary of closest left match as range beginning
            AbstractPresetBundleRaw.point(matches[leftMatchIdx]!!.range.upper)
        } else {
            // No matches on left, then all sequence to the left
            // of idx is a suitable range
            AbstractPresetBundleRaw.total(sequence)
        }

        // Prohibiting overlaps by iterating through all matches on the
        // right until idx
        for (i in (leftMatchIdx ?: -1) + 1 until idx) rangeOfLeft = plan.pattern[i]
            .nextEdgeRange(rangeOfLeft, Side.Left, seqSize) ?: return null
        return rangeOfLeft
    }

    /**
     * Mirror of leftRange for the right edge. It walks from the nearest matched element on the
     * right back towards idx.
     */
    private fun rightRange(idx: Int): Range? {
        val seqSize = sequence.size()
        // Get the first non-null match on the right of idx
        val rightMatchIdx = (idx + 1 until matches.size)
            .firstOrNull { matches[it] != null }
        var rangeOfRight = if (rightMatchIdx != null) {
            // Take left boundary of closest right match as range end
            AbstractPresetBundleRaw.point(matches[rightMatchIdx]!!.range.lower)
        } else {
            // No matches on right, then all sequence to the right
            // of idx is a suitable range
            AbstractPresetBundleRaw.total(sequence)
        }

        // Prohibiting overlaps by iterating through all matches on the
        // left until idx
        for (i in (rightMatchIdx ?: plan.pattern.size) - 1 downTo idx + 1) rangeOfRight =
            plan.pattern[i]
                .nextEdgeRange(rangeOfRight, Side.Right, seqSize) ?: return null
        return rangeOfRight
    }

    /**
     * Returns true with every element matched, or false once the first step is exhausted. It
     * starts at the last step, so a repeat call continues from the previous full hit.
     */
    fun advance(): Boolean {
        var currentStep = plan.steps.lastIndex
        while (true) {
            if (currentStep >= 0) {
                val step = plan.steps[currentStep]
                val idx = step.patternElementIdx
                matches[idx] = searchers[idx].match()
                if (matches[idx] == null) {
                    currentStep -= 1
                    continue
                }
            }
            // The first step has no more matches, so the search is over.
            if (currentStep == -1) return false
            if (currentStep == plan.steps.lastIndex) return true
            currentStep += 1
            val currentMatchStep = plan.steps[currentStep]
            val idx = currentMatchStep.patternElementIdx

            // Calculating remaining error budget
            var budget = plan.settings.bitBudget
            for (i in 0 until currentStep) {
                budget -= matches[plan.steps[i].patternElementIdx]!!.cost
            }
            assert(budget >= 0.0)
            budget = Math.min(budget, currentMatchStep.bitBudgetCap)

            // Adjusting ranges
            val ranges: Pair<Range, Range>?
            when (currentMatchStep.searchMode) {
                SearchMode.LeftAttached -> ranges = AbstractPresetBundleRaw.pairOrNull(
                    AbstractPresetBundleRaw.point(leftBoundary(idx)), rightRange(idx)
                )
                SearchMode.RightAttached -> ranges = AbstractPresetBundleRaw.pairOrNull(
                    leftRange(idx), AbstractPresetBundleRaw.point(rightBoundary(idx))
                )
                SearchMode.FreeSearch -> ranges = AbstractPresetBundleRaw.pairOrNull(leftRange(idx), rightRange(idx))
                SearchMode.MatchWholeRange -> ranges =
                    AbstractPresetBundleRaw.point(leftBoundary(idx)) to AbstractPresetBundleRaw.point(rightBoundary(idx))
            }
            // No valid placement. The next pass queries this placeholder at the same step instead
            // of building a matcher.
            if (ranges == null) {
                searchers[idx] = EmptySequenceProvider()
                continue
            }

            // Instantiating searcher
            var (left, right) = ranges

            // Disabling matching unsolvable matching conditions early
            if (left.lower > right.upper) {
                searchers[idx] = EmptySequenceProvider()
                continue
            }
            if (left.upper > right.upper)
            // Truncating left range so not to mess up with
                // calculation of matching ranges
                left = left.setUpper(right.upper)
            if (right.lower < left.lower)
            // Truncating right range so not to mess up with
                // calculation of matching ranges
                right = right.setLower(left.lower)
            searchers[idx] = plan.pattern[idx].createMatcher(
                SearchRequest(
                    sequence,
                    left,
                    right,
                    currentMatchStep.searchMode,
                    plan.settings.matcherSettings,
                    budget
                )
            )
        }
    }

    override fun toString(): String {
        return "Search(plan=$plan, sequence=$sequence)"
    }

    /**
     * Identity depends only on plan and sequence, never on the current matches or searcher state.
     */
    override fun hashCode(): Int {
        var result = plan.hashCode()
        result = 31 * result + sequence.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Search<*>) return false
        if (plan != other.plan) return false
        if (sequence != other.sequence) return false
        return true
    }

    /**
     * The first step is searched over the whole sequence for both edges. The other elements wait
     * with placeholders until advance() reaches their steps.
     */
    init {
        this.plan = plan
        val firstStep = plan.steps[0]
        val firstStepPatternIdx = firstStep.patternElementIdx
        val firstRange = AbstractPresetBundleRaw.total(sequence)
        val firstRequest = SearchRequest(
            sequence,
            firstRange, firstRange,
            firstStep.searchMode,
            plan.settings.matcherSettings,
            Math.min(firstStep.bitBudgetCap, plan.settings.bitBudget)
        )

        @Suppress("UNCHECKED_CAST")
        searchers = Array(plan.pattern.size) { i: Int ->
            if (i == firstStepPatternIdx) (plan.pattern[i]
                .createMatcher(firstRequest)
                    as Matcher<S>) else EmptySequenceProvider()
        }
        matches = arrayOfNulls(plan.pattern.size)
    }
}
