/*
 * Decides per group whether its records pass, reading a second port of metric values that must
 * yield exactly one entry per group in the same order. The predicates are applied to that entry.
 * An accepted group is returned as is, or wrapped for statistics. A rejected group is read to its
 * end and replaced by an empty port. Counters are updated on `thisRun` only when `collectStats` is
 * set.
 */
package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.drain
import com.fentatro.search.KeyedGroup

class GroupFilterFlatMapProcessor(
    private val collectStats: Boolean,
    private val thisRun: GroupFilterRun<*>,
    private val port1Values: OutputPort<Pair<Any?, Array<DoubleArray?>>>,
    private val predicates: List<GroupFilterOperatorPredicate>,
) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        val `in` = input as KeyedGroup<*, *>

        if (collectStats)
            thisRun.numberOfGroups.incrementAndGet()

        // metric values computed for the same group
        val (localG, met) = port1Values.take()!!
        // Checked only when JVM assertions are enabled; a mismatch means the two ports have fallen
        // out of step.
        assert(localG == `in`.key())

        val port1 = (`in` as OutputPort<KeyedRecord>).let {
            if (collectStats)
                SimpleProcessorWrapper(it, GroupFilterStatsMapProcessor(thisRun))
            else
                it
        }

        // Every predicate is evaluated, with no early exit, and each needs a non-null metric array
        // for this group.
        val predicatesResults = predicates.mapIndexed { i, predicate ->
            predicate.accept(met[i]!!)
        }

        // group accepted by all predicates
        if (predicatesResults.all { it })
            return port1

        // group dropped
        if (collectStats)
            thisRun.numberOfGroupsDropped.incrementAndGet()

        // A dropped group is still consumed in full, adding each record's weight to the dropped
        // total when statistics are on.
        if (collectStats)
            while (true) {
                val record = port1.take() ?: break
                thisRun.totalWeightDropped.addAndGet(record.weight)
            }
        else
            port1.drain()

        return CUtils.emptyOutputPort<Any>()
    }
}
