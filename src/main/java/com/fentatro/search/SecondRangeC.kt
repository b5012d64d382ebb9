/*
 * Extracts the second, Range, element of a pair; file-private.
 */
package com.fentatro.search

import com.fentatro.core.Range

private object SecondRangeC : (Pair<*, Range>) -> Range {
    override fun invoke(it: Pair<*, Range>): Range = it.second
}
