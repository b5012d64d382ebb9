package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.util.SimpleProcessorWrapper
import com.fentatro.mitool.data.CriticalThresholdKey
import com.fentatro.mitool.data.MinGroupsPerGroup
import com.fentatro.search.PortGrouping
import com.google.common.util.concurrent.AtomicDouble
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The filtering pass of a [GroupFilter] whose operators are all initialized: each port created
 * reads the source twice side by side, once for the metric values of each group and once for its
 * records, and gives the records of the accepted groups. Statistics are gathered by the first port.
 */
class GroupFilterRun<T : KeyedRecord>(
    private val filter: GroupFilter,
    private val operators: List<GroupFilterOperatorInstance>,
    private val metricHists: MutableMap<Pair<Int, Int>, Hist>,
    private val metricReportTasks: MutableSet<Pair<Int, Int>>,
    private val source: OutputPortFactory<out T>,
    private val keyExtractor: KeyExtractor<T>,
    private val residualCtx: KeyedFilterContext<T>
) : FilteredOutputPortFactory<T> {
    val numberOfGroups = AtomicLong()
    val numberOfGroupsDropped = AtomicLong()
    val totalWeight = AtomicDouble()
    val totalWeightDropped = AtomicDouble()

    private val firstPort = AtomicBoolean(true)

    @Suppress("UNCHECKED_CAST")
    private fun groups() = PortGrouping.groupBy(source.createPort() as OutputPort<T>) { keyExtractor.get(it) }

    /** Metric values of each group; histograms not collected yet are collected if [collectHists]. */
    private fun metricValues(collectHists: Boolean): OutputPort<Pair<Any?, Array<DoubleArray?>>> {
        val predicates = filter.predicates
        val hists = predicates.mapIndexed { i, predicate ->
            predicate.metrics.mapIndexed { j, metric ->
                if (collectHists && metric.reportHist != null && synchronized(metricReportTasks) { metricReportTasks.add(i to j) })
                    RawDoubleHist()
                else null
            }
        }
        val groups = groups()
        return object : OutputPort<Pair<Any?, Array<DoubleArray?>>> {
            override fun take(): Pair<Any?, Array<DoubleArray?>>? {
                val group = groups.take()
                if (group == null) {
                    synchronized(metricHists) {
                        hists.forEachIndexed { i, row ->
                            row.forEachIndexed { j, hist ->
                                if (hist != null) metricHists[i to j] = collect(predicates[i].metrics[j].reportHist!!, hist)
                            }
                        }
                    }
                    return null
                }
                val accumulators = predicates.map { predicate -> predicate.metrics.map { it.create(residualCtx) } }
                while (true) {
                    val record = group.take() ?: break
                    for (accs in accumulators) for (acc in accs) acc.put(record)
                }
                val values = Array<DoubleArray?>(accumulators.size) { i ->
                    DoubleArray(accumulators[i].size) { j ->
                        accumulators[i][j].calculate().also { hists[i][j]?.add(it) }
                    }
                }
                return group.key() to values
            }

            override fun close() = groups.close()
        }
    }

    override fun createPort(): OutputPort<T> {
        val collectStats = firstPort.compareAndSet(true, false)
        val values = metricValues(collectStats)
        val predicates = operators.map { it.createPredicate() }
        val accepted = SimpleProcessorWrapper(groups(), GroupFilterFlatMapProcessor(collectStats, this, values, predicates))
        return object : OutputPort<T> {
            private var current: OutputPort<*>? = null

            @Suppress("UNCHECKED_CAST")
            override fun take(): T? = synchronized(this) {
                while (true) {
                    val record = current?.take()
                    if (record != null) return record as T
                    current = accepted.take() as OutputPort<*>? ?: return null
                }
                @Suppress("UNREACHABLE_CODE")
                null
            }

            override fun close() {
                values.close()
                accepted.close()
            }
        }
    }

    /** Lowest accepted values of single-metric predicates, keyed by what they count in a group. */
    override val criticalThresholds: Map<CriticalThresholdKey, Double>
        get() = filter.predicates.indices.mapNotNull { i ->
            val threshold = operators[i].criticalThresholdLower ?: return@mapNotNull null
            val key: CriticalThresholdKey = when (val metric = filter.predicates[i].metrics.singleOrNull()) {
                is SumWeight -> MinGroupsPerGroup(filter.groupingKeys, null)
                is NUnique -> MinGroupsPerGroup(filter.groupingKeys, metric.keys)
                else -> return@mapNotNull null
            }
            key to threshold
        }.toMap()

    override fun getReport(): GroupFilterReport = GroupFilterReport(
        operators.indices.map { i ->
            OperatorReport(
                operators[i].operatorReport,
                filter.predicates[i].metrics.indices.mapNotNull { j -> synchronized(metricHists) { metricHists[i to j] } }
            )
        },
        numberOfGroups.get(),
        numberOfGroups.get() - numberOfGroupsDropped.get(),
        totalWeight.get(),
        totalWeight.get() - totalWeightDropped.get()
    )

    override fun close() {
        operators.forEach { it.close() }
    }
}

/** Adds the weight of each record passing through to the run's total. */
class GroupFilterStatsMapProcessor(private val run: GroupFilterRun<*>) : cc.redberry.pipe.Processor<KeyedRecord, KeyedRecord> {
    override fun process(input: KeyedRecord): KeyedRecord {
        run.totalWeight.addAndGet(input.weight)
        return input
    }
}
