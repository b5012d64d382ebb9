package com.fentatro.search

import com.fentatro.cli.CommandDescriptor
import com.fentatro.mitool.pattern.search.ReadVariantReport
import java.util.function.Consumer

/**
 * Sends each read search hit to the counter of its read variant ([handlers], by variant id) and
 * collects their reports ([toList]). The companion adds to and reads from step histories.
 */
class EventDispatcher(private val counters: List<ReadVariantCounter>) {
    /** Hit consumer of each read variant, by variant id. */
    val handlers: Map<Int, Consumer<ReadVariantProjection>> =
        counters.withIndex().associate { (variantId, counter) -> variantId to Consumer(counter::recordHit) }

    /** Reports of the read variants, in variant order. */
    fun toList(): List<ReadVariantReport> = counters.map { it.toReport() }

    /** Adds to and reads from step histories ([StepCollection]); values are kept as JSON. */
    companion object {
        /** A copy of [collection] with [value] added, as JSON, after the values of the descriptor's command. */
        fun <T> append(collection: StepCollection<T>, descriptor: CommandDescriptor<*, *>, value: T & Any): StepCollection<T> {
            val data = LinkedHashMap<String, MutableList<ByteArray>>()
            collection.dataMap.forEach { (step, values) -> data[step] = values.toMutableList() }
            data.getOrPut(descriptor.command) { mutableListOf() } += JsonSupport.objectMapper.writeValueAsBytes(value)
            return StepCollection(collection.upstreamCollections, data)
        }

        /** The params recorded for the descriptor's command, in order (empty if none). */
        fun <P : Any> valuesOf(collection: RecordCollection<*, *>, descriptor: CommandDescriptor<P, *>): List<P> =
            collection.getBytes(descriptor.command).map { JsonSupport.objectMapper.readValue(it, descriptor.paramClass.java) }

        /** The reports recorded for the descriptor's command, in order; null if there are none. */
        fun <R : Any> findRecords(collection: RecordCollection<*, *>, descriptor: CommandDescriptor<*, R>): List<R>? =
            collection.getBytes(descriptor.command).takeIf { it.isNotEmpty() }
                ?.map { JsonSupport.objectMapper.readValue(it, descriptor.reportClass.java) }
    }
}
