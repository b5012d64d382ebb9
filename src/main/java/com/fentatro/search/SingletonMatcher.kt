/*
 * A matcher that returns its stored match on the first call and null on every later call.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence

data class SingletonMatcher<S : Sequence<S>>(private val match: Match) : Matcher<S> {
    private var matchCount = 0
    override fun match() = if (++matchCount == 1) match else null
}
