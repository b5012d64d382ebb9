/*
 * Selector returning a pair's Range component, visible only here.
 */
package com.fentatro.search

import com.fentatro.core.Range

private object SecondRange : (Pair<*, Range>) -> Range {
    override fun invoke(it: Pair<*, Range>): Range = it.second
}
