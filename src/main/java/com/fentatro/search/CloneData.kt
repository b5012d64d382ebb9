package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.util.VJPair

/** Data of clones as tree building compares them. */
object CloneData {
    /**
     * A clone's [sequence] with, for V and J, its mutations from the germline and the range of
     * the germline gene they were aligned over; [id] and [count] order clones.
     */
    class CloneInfo(
        val sequence: NucleotideSequence,
        val mutationsWithRanges: VJPair<Pair<Mutations<NucleotideSequence>, Range>>,
        val id: Int,
        val count: Double
    ) {
        /** Clones are sorted by id. */
        fun sortKey(): Int = id

        /** The value clones are compared by: their count. */
        fun comparator(): Double = count
    }
}
