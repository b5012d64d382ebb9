/*
 * Private selector taking a pair's Range component for range-based lookups.
 */
package com.fentatro.search

import com.fentatro.core.Range

private object SecondRangeD : (Pair<*, Range>) -> Range {
    override fun invoke(it: Pair<*, Range>): Range = it.second
}
