package com.fentatro.mitool.pattern.search

/** Which strands of a read are searched. */
enum class ReadSearchMode {
    /** The read as given. */
    Direct,

    /** The read as given and its reverse complement. */
    DirectAndReversed;

    /**
     * Ways to lay the patterns of a read with [length] reads over them: entry i of a projection is
     * the 1-based number of the read pattern i is searched in, negative for its reverse complement.
     * The direct projection is 1..length. The reversed one, for the other strand of the molecule, is
     * the reverse complement of a single read, or the reads in reverse order (mates swap) otherwise.
     */
    fun getProjectionsForLength(length: Int): List<List<Int>> {
        val direct = (1..length).toList()
        return when (this) {
            Direct -> listOf(direct)
            DirectAndReversed -> listOf(direct, if (length == 1) listOf(-1) else direct.reversed())
        }
    }
}
