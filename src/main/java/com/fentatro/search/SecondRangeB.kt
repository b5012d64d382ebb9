/*
 * File-private selector that reads the Range from a pair.
 */
package com.fentatro.search

import com.fentatro.core.Range

private object SecondRangeB : (Pair<*, Range>) -> Range {
    override fun invoke(it: Pair<*, Range>): Range = it.second
}
