/*
 * Adapts a provider function into a match source; each getMatch call invokes the provider again,
 * so no hit is reused.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.Sequence

data class MultipleMatcher<S : Sequence<S>>(
    private val matchProvider: () -> MatchHit?
) : MatchSource<S> {
    private var cachedMatch: MatchHit? = null

    override fun getMatch(): MatchHit? {
        cachedMatch = matchProvider()
        return cachedMatch
    }
}
