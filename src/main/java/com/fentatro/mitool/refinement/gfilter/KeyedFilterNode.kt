package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonIgnore

/** A part of a post-filter: what it needs from the record stream (nothing by default). */
interface KeyedFilterNode {
    /** Tag names (or tag group names) the records must be grouped by, outermost first. */
    @get:JsonIgnore
    val expectedSorting: List<String>
        get() = emptyList()

    /** Keys of the sequences the node reads from records (see [SequenceExtractorsFactory]). */
    @get:JsonIgnore
    val requiredSequences: List<String>
        get() = emptyList()
}
