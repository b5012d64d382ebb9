/*
 * Merges records from ports that need not be sorted. Every record is tagged with its port index,
 * the records are flattened into one stream, and that stream is sorted on disk by the given
 * sorting properties. Each take then returns one group of records that compare equal, as a list
 * with one sublist per source port, or null when the data is used up. A sublist is empty where its
 * port contributed nothing to the group. loadData must run once before take; it builds the sort
 * and switches the progress stage from reading to merging.
 */
package com.fentatro.search

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.Processor
import cc.redberry.pipe.util.CountingOutputPort
import cc.redberry.pipe.util.FlatteningOutputPort
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.util.CanReportProgress
import com.fentatro.util.CanReportProgressAndStage
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.SmartProgressReporter
import com.fentatro.util.sorting.SortingProperty
import com.fentatro.util.sorting.WithIndex
import java.util.stream.Collectors

class UnorderedMerger<T : Any>(clz: Class<T>,
                         ports: List<OutputPort<T>>,
                         sortingProperties: List<SortingProperty<in T, *>>, closeAction: CloseAction, sizeLimit: Long, cacheConfig: CacheConfig) : ReportingOutputPort<Any>, CanReportProgressAndStage {
    private val lock = Object()
    private val ports: List<OutputPort<T>>
    private val portCount: Int
    private val progress = ProgressAndStage("Initialization")
    private var mergedPort: OutputPort<WithIndex<T>>? = null
    private var current: WithIndex<T>? = null
    private val merger: OnDiskSorterBuilder<WithIndex<T>>
    private val comparator: Comparator<WithIndex<T>>

    fun loadData() {
        progress.setStage("Reading data for merge")
        val progressReporters = ports.stream()
                .filter { port -> isProgressReporting(port) }
                .map { port -> asProgressReporter(port) }
                .collect(Collectors.toList())
        // Reading progress combines only the ports that can report progress; the other ports add
        // nothing to it.
        progress.delegate(SmartProgressReporter.combinedProgress(progressReporters))
        val indexedPorts: MutableList<OutputPort<WithIndex<T>>> = ArrayList(ports.size)
        for (i in ports.indices)
            // The indices follow each port's position in ports, and each one later picks the
            // sublist that receives that port's records in a group.
            indexedPorts.add(CUtils.wrap(ports[i], IndexingProcessor2(i) as Processor<T, WithIndex<T>>))
        val flatPort: OutputPort<WithIndex<T>> = FlatteningOutputPort(CUtils.asOutputPort(indexedPorts))
        val cp = CountingOutputPort.wrap(flatPort)
        // Merge progress is measured as the records taken from the sorted port against cp.count,
        // the number of records read from the input.
        val countingMerged = CountingOutputPort.wrap(merger.sort(cp))
        mergedPort = countingMerged
        progress.setStage("Merging records")
        progress.delegate(SmartProgressReporter.extractProgress(countingMerged, cp.count))
        // Prefetches the first record so that nextGroups has a reference record to compare
        // against.
        current = mergedPort!!.take()
    }

    private fun nextGroups(): List<List<T>>? {
        synchronized(lock) {
            if (mergedPort == null)
                throw IllegalStateException("Please call UnorderedMerger.loadData() before using it as OutputPort.")
            val ref: WithIndex<T>? = current
            if (ref == null) {
                progress.finish()
                return null
            } else {
                // collects all records equal to the first one, split by source port index
                val result: MutableList<List<T>> = ArrayList(portCount)
                for (i in 0 until portCount)
                    // Each slot starts as the shared immutable empty list and is replaced by a
                    // mutable list only when its port first contributes, which is why the cast
                    // below is safe.
                    result.add(emptyList())
                var element: WithIndex<T>? = ref
                do {
                    val sublist = result[element!!.index]
                    val castSublist = if (sublist.isEmpty()) {
                        val tmp = mutableListOf<T>()
                        result[element.index] = tmp
                        tmp
                    } else {
                        sublist as MutableList<T>
                    }
                    castSublist.add(element.value)
                    element = mergedPort!!.take()
                } while (element != null && comparator.compare(element, ref) == 0)
                current = element
                return result
            }
        }
    }

    @Throws(Exception::class)
    override fun close() {
        // loadData must have been called, otherwise the !! throws NullPointerException.
        mergedPort!!.close()
    }

    override fun getStage(): String {
        return progress.getStage()
    }

    override fun getProgress(): Double {
        return progress.getProgress()
    }

    override fun isFinished(): Boolean {
        return progress.isFinished()
    }

    private fun getValue(index: WithIndex<T>): T {
        return index.value
    }

    /**
     * Lifts a property of T to WithIndex<T> by reading the wrapped value, so the sorting and
     * grouping comparison ignores the port index.
     */
    private fun toKey(property: SortingProperty<in T, *>) = AbstractPresetBundleRaw.Helpers.mappedProperty(property, this::getValue)

    private fun isProgressReporting(port: OutputPort<*>): Boolean {
        return port is CanReportProgress
    }

    private fun asProgressReporter(port: OutputPort<*>): CanReportProgress {
        return port as CanReportProgress
    }

    override fun take(): Any? {
        return nextGroups()
    }

    init {
        val serializer = WithIndex.WISerializer(clz)
        // Registers the serializer for WithIndex records, so the on-disk sorter can write and read
        // them through this cache configuration.
        cacheConfig.serializers.register(WithIndex::class.java, serializer)

        this.ports = ports
        portCount = ports.size
        val bf = sortingProperties.map { this.toKey(it) }
        // The hash and the comparator of the sorter are both built from the same lifted
        // properties, and the grouping comparator above is taken from the sorter.
        merger = OnDiskSorterBuilder<WithIndex<T>>(WithIndex::class.java as Class<WithIndex<T>>, PropertiesHash.of<WithIndex<T>>(bf), PropertiesComparator.of<WithIndex<T>>(bf), 5, closeAction, 4, 6, cacheConfig.outputState(), cacheConfig.inputState(), sizeLimit,
                262148)
        comparator = merger.comparator
    }
}
