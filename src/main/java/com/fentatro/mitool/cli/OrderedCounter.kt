package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor

/**
 * Numbers the groups in the order they pass: [next] gives 1, 2, 3, … on successive calls, and each
 * group is paired with that number less one, so the numbers start at 0 as the ordered port expects.
 * Must run in a synchronized wrapper.
 */
class OrderedCounter(
    private val next: () -> Long
) : Processor<Any, Pair<Long, Consensus.Cmd.Group>> {
    override fun process(input: Any): Pair<Long, Consensus.Cmd.Group> =
        (next() - 1) to input as Consensus.Cmd.Group
}
