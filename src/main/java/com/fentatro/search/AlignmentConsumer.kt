package com.fentatro.search

import com.fentatro.valrevo.basictypes.VDJCAlignments
import java.io.PrintStream

/**
 * Collects statistics over a stream of alignments: each alignment is passed to [consume], the
 * totals are printed by [report]. Implementations may be called from several threads.
 */
interface AlignmentConsumer {
    fun consume(alignments: VDJCAlignments)

    /** Prints what was collected so far. */
    fun report(stream: PrintStream)

    /** Clears what was collected. */
    fun reset()

    /** Called once after the last alignment; nothing to do by default. */
    fun finish() {}
}
