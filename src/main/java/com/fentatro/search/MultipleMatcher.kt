/*
 * Wraps a function as a Matcher, so every match() call invokes the function anew and returns its
 * result, which is null once exhausted.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence

public data class MultipleMatcher<S : Sequence<S>>(private val matchProvider: () -> Match?) : Matcher<S> {

    private var cachedMatch: Match? = null

    override fun match(): Match? {
        return matchProvider().also { cachedMatch = it }
    }
}
