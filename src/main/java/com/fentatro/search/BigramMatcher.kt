/*
 * Ranks candidate strings by cosine similarity between the lowercased character-bigram counts of
 * each candidate and of the query. closestMatches scans ten thresholds from strictest to loosest
 * and returns the first result whose size falls in the expected range; otherwise it returns a
 * capped list of every candidate with a positive score.
 */
package com.fentatro.search

import java.util.Locale
import java.util.TreeMap

object BigramMatcher {
    @JvmStatic
    fun closestMatches(string: String, candidates: Iterable<String>, expectedCount: IntRange): List<String> {
        val matchesEachLevel = (10 downTo 1).map { it / 10.0 }.map {
            matchesAbove(string, candidates, it)
        }

        // Lower thresholds admit more candidates. With range 1..3 and levels holding 0, 0 and 2
        // matches, the two matches found at threshold 0.8 are returned.
        val matchesOfExpectedCount = matchesEachLevel.firstOrNull { it.size in expectedCount }
        if (matchesOfExpectedCount != null) return matchesOfExpectedCount

        // The fallback keeps any candidate scoring above zero, best first, capped at the range's
        // upper end, so it can return fewer than the lower end.
        return matchesAbove(string, candidates, 0.0).take(expectedCount.last)
    }

    // cosine similarity of bigram counts, best matches first
    private fun matchesAbove(string: String, candidates: Iterable<String>, threshold: Double): List<String> {
        // TreeMap to sort keys
        val matches = TreeMap<Double, MutableList<String>>()

        for (candidate in candidates) {
            val countsA = bigramCounts(string.lowercase(Locale.getDefault()))
            val countsB = bigramCounts(candidate.lowercase(Locale.getDefault()))
            val score = dotProduct(countsA, countsB) / kotlin.math.sqrt(
                dotProduct(countsA, countsA) *
                        dotProduct(countsB, countsB)
            )
            // Candidates with equal scores share a TreeMap key and are kept in input order.
            // Strings shorter than 2 chars score NaN and never match.
            if (score > threshold) matches.getOrPut(score) { mutableListOf() }.add(candidate)
        }

        return matches.descendingMap().values.flatten()
    }

    private fun bigramCounts(string: String): Map<String, Int> {
        val result = HashMap<String, Int>()

        // A string of length n gives n-1 overlapping bigrams, so "abc" gives ab and bc, and
        // shorter strings give none.
        for (i in 0..string.lastIndex - 1) {
            val chars = string.substring(i, i + 2)
            result[chars] = 1 + (result[chars] ?: 0)
        }

        return result
    }

    private fun dotProduct(a: Map<String, Int>, b: Map<String, Int>): Double =
        a.keys.sumOf { k -> (a[k]!! * (b[k] ?: 0)).toDouble() }
}
