/*
 * A matched database entry with its edit distance, per-kind edit counts and a penalty.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence

data class FuzzyHit<S : Sequence<S>>(
        val entry: DatabaseEntry<S>,
        val editDistance: Int,
        val substitutions: Int,
        val insertions: Int,
        val deletions: Int,
        val penalty: Double)
