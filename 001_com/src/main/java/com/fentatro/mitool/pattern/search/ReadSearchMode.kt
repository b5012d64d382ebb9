package com.fentatro.mitool.pattern.search

/** Which strands of a read are searched. */
enum class ReadSearchMode {
    /** The read as given. */
    Direct,

    /** The read as given and its reverse complement. */
    DirectAndReversed
}
