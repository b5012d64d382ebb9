/*
 * Filters records by groups that share the values of the grouping keys, judging each group by
 * metrics computed over all of its records at once. Before filtering, `filter` runs passes over
 * the source until every predicate operator is initialized. Each pass groups the records, computes
 * metrics only for predicates whose operators still need data, and feeds each group's metric
 * arrays to their initializers. When no initializer remains, a `GroupFilterRun` is returned with
 * the operators and the shared report-histogram map and task set. Both of those shared collections
 * are only touched inside `synchronized` blocks.
 */
package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.SimpleProcessorWrapper
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.KeyedGroup
import com.fentatro.search.PortGrouping
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This filter operates on unfolded groups, that is predicates will be executed on metrics on
 * all records inside group at the same time.
 */
@JsonTypeName("filter_groups")
data class GroupFilter(
    @JsonProperty("groupingKeys") val groupingKeys: List<String>,
    @JsonProperty("predicates") val predicates: List<GroupPredicate>,
) : KeyedFilterNode, KeyedRecordFilter {
    /**
     * Grouping keys come first and the predicates' own sorting expectations follow, so with keys
     * ["a"] and a predicate needing ["b"] the result is ["a", "b"].
     */
    override val expectedSorting: List<String> =
        groupingKeys + commonSortingExpectations(predicates)

    override val requiredSequences: List<String> =
        commonSequenceRequirements(predicates)

    /**
     * Convenience form that copies the vararg predicates into a list for the primary constructor.
     */
    constructor(groupingTags: List<String>, vararg predicates: GroupPredicate) : this(
        groupingTags,
        predicates.toList()
    )

    override fun <T : KeyedRecord> filter(
        ctx: KeyedFilterContext<T>,
        source: OutputPortFactory<out T>
    ): FilteredOutputPortFactory<T> {
        val context = ctx.addNode(this)
        // The residual context is what metric accumulators are created with, rather than the full
        // node context.
        val (keyExtractor, residualCtx) = context.getKeyExtractor(groupingKeys)
        val operators = predicates.map { it.operator.createOperator(context) }
        // Keyed by (predicate index, metric index) and filled by `collectHists` at the end of each
        // pass; the same map instance is handed to `GroupFilterRun`.
        val metricHists = LinkedHashMap<Pair<Int, Int>, Hist>()
        val metricReportTasks = LinkedHashSet<Pair<Int, Int>>()

        // splits the source into groups of records sharing the same grouping key
        fun groups(): OutputPort<KeyedGroup<T, Any?>> =
            PortGrouping.groupBy(source.createPort()) { record: T -> keyExtractor.get(record) }

        // computes metric values of each group for the predicates enabled in `me`
        fun metricValues(me: BooleanArray): OutputPort<Pair<Any?, Array<DoubleArray?>>> {
            // each report histogram is accumulated by only one pass
            val metricReportAggs = synchronized(metricReportTasks) {
                // Gives one entry per predicate: null when the predicate is disabled in this pass,
                // otherwise one slot per metric. A slot holds a new histogram only if the metric
                // has a `reportHist` that no earlier pass claimed. For example, once (0, 1) is
                // claimed, later passes get null there.
                predicates.mapIndexed { predIdx, predicate ->
                    if (me[predIdx])
                        predicate.metrics.mapIndexed { metricIdx, metric ->
                            val key = predIdx to metricIdx
                            if (metric.reportHist != null && !metricReportTasks.contains(key)) {
                                metricReportTasks.add(key)
                                RawDoubleHist()
                            } else
                                null
                        }
                    else
                        null
                }
            }

            val metricsPort = SimpleProcessorWrapper(
                groups(),
                object : Processor<KeyedGroup<T, Any?>, Pair<Any?, Array<DoubleArray?>>> {
                    override fun process(input: KeyedGroup<T, Any?>): Pair<Any?, Array<DoubleArray?>> {
                        // Accumulators are created anew for every group, so metric values never
                        // mix records of different groups.
                        val accumulators = predicates.mapIndexed { i, predicate ->
                            if (me[i])
                                predicate.metrics.map { it.create(residualCtx) }
                            else
                                null
                        }

                        while (true) {
                            val record = input.take() ?: break
                            for (accs in accumulators)
                                if (accs != null)
                                    for (acc in accs)
                                        acc.put(record)
                        }

                        // Sized for all predicates so that index i still matches predicate i;
                        // disabled predicates keep a null entry.
                        val values = Array(accumulators.size) { i -> accumulators[i]?.let { DoubleArray(it.size) } }

                        accumulators.forEachIndexed { i, accs ->
                            accs?.forEachIndexed { j, acc ->
                                val value = acc.calculate()
                                // Both `!!` hold because an accumulator list exists only when
                                // `me[i]` is true, and `metricReportAggs[i]` was built under the
                                // same condition.
                                values[i]!![j] = value
                                metricReportAggs[i]!![j]?.add(value)
                            }
                        }

                        return input.key() to values
                    }
                })

            // histograms are moved to the shared map once the port is exhausted or closed
            return object : OutputPort<Pair<Any?, Array<DoubleArray?>>> {
                // Makes `collectHists` run at most once, whether the end of the port or `close`
                // comes first.
                private val executed = AtomicBoolean(false)

                private fun collectHists() {
                    synchronized(metricHists) {
                        metricReportAggs.forEachIndexed { i, hists ->
                            hists?.forEachIndexed { j, hist ->
                                val key = i to j
                                if (hist != null)
                                    // `reportHist` is non-null here because a histogram slot was
                                    // only created when it was set; an earlier entry for the key
                                    // would be overwritten.
                                    metricHists[key] = collect(predicates[i].metrics[j].reportHist!!, hist)
                            }
                        }
                    }
                }

                override fun take(): Pair<Any?, Array<DoubleArray?>>? {
                    val result = metricsPort.take()
                    if (result == null && executed.compareAndSet(false, true))
                        collectHists()
                    return result
                }

                override fun close() {
                    if (executed.compareAndSet(false, true))
                        collectHists()
                    // Histograms are collected before the wrapped port is closed, so an early
                    // close still reports what was accumulated.
                    metricsPort.close()
                }
            }
        }

        while (true) {
            // Initializers are fetched anew each round, and the loop exits only when every
            // operator returns null.
            val initializers = operators.map { it.initializer() }

            // all operators are initialized, the filtering itself can start
            if (initializers.all { it == null })
                return GroupFilterRun(this, operators, metricHists, metricReportTasks, source, keyExtractor, residualCtx)

            // For example, initializers [x, null] give [true, false], so metrics are computed only
            // for the first predicate in this pass.
            val me = BooleanArray(predicates.size) { initializers[it] != null }

            // feeding metric values to the operators that still need initialization
            metricValues(me).use { port ->
                val valuesPort = SimpleProcessorWrapper(
                    port,
                    Processor<Pair<Any?, Array<DoubleArray?>>, Array<DoubleArray?>> { it.second })
                while (true) {
                    // Disabled predicates have both a null initializer and a null metric array, so
                    // the safe call skips them.
                    val values = valuesPort.take() ?: break
                    values.forEachIndexed { i, ds ->
                        initializers[i]?.put(ds)
                    }
                }
            }

            // A null value marks the end of the pass for each initializer that received data.
            for (initializer in initializers)
                initializer?.put(null)
        }
    }
}
