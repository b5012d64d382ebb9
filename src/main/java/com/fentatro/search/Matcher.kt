/*
 * Pull-style source of search hits, where match() returns null when no hit is produced.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Sequence

public interface Matcher<S : Sequence<S>> {
    public fun match(): Match?
}
