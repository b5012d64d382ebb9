package com.fentatro.search

import com.fentatro.core.Range

/** Text form of ranges in tables. */
object RangeTextFormatter {
    /** "from->to", as [Range.toString]; a reversed range shows from above to. */
    @JvmStatic
    fun format(range: Range): CharSequence = range.toString()
}
