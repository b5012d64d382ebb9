package com.fentatro.mitool.pattern.search

/** How a pattern is placed in the range it is searched in. */
enum class SearchMode {
    /** Anywhere inside the range. */
    FreeSearch,

    /** Starting at the left edge of the range. */
    LeftAttached,

    /** Ending at the right edge of the range. */
    RightAttached,

    /** Covering the whole range, both edges. */
    MatchWholeRange
}
