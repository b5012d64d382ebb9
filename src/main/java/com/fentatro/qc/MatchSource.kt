/*
 * Abstracts anything that can be asked for a possibly null match hit.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.Sequence

interface MatchSource<S : Sequence<S>> {
    fun getMatch(): MatchHit?
}
