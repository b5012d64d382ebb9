/*
 * Per-record search state: clone casts the source on each access, cdr3Index is computed once when
 * first read, and cachedIndex starts at -2.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.Clone

class AlignmentState(internal val source: FeatureRecord)
{
    val clone get() = source as Clone
    val cdr3Index by lazy { AlignmentHelper.findCdr3OrLongestIndex(source) }
    internal var cachedIndex = -2
    internal var resolved = false
    internal var alignment: AlignmentHelper.AlignmentMapping? = null
}
