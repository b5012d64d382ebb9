package com.fentatro.search

import com.fentatro.core.sequence.Sequence

/**
 * A matcher that never finds anything: every call to match returns null.
 */
class EmptySequenceProvider<S : Sequence<S>> : Matcher<S> {
    override fun match(): Match? = null
}
