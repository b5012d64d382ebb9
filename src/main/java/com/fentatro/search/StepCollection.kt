package com.fentatro.search

import com.fasterxml.jackson.databind.JsonNode

/**
 * The history of a file: for each step (command name), the JSON of the values (params or reports)
 * it recorded, in order, plus the histories of the files it was made from. Immutable in use: adding
 * a value makes a new collection (see [EventDispatcher.append]).
 */
class StepCollection<T>(
    override val upstreamCollections: List<Pair<String, StepCollection<T>>> = emptyList(),
    override val dataMap: LinkedHashMap<String, MutableList<ByteArray>> = LinkedHashMap(),
) : RecordCollection<T, StepCollection<T>> {
    /** Steps to arrays of their values; upstream histories under "upstream", by name. */
    override fun asTree(): JsonNode {
        val tree = JsonSupport.objectMapper.createObjectNode()
        for (step in dataMap.keys) tree.putArray(step).addAll(getTrees(step))
        if (upstreamCollections.isNotEmpty()) {
            val upstream = tree.putObject("upstream")
            for ((name, collection) in upstreamCollections) upstream.set<JsonNode>(name, collection.asTree())
        }
        return tree
    }

    override fun getBytes(step: String): List<ByteArray> = dataMap[step].orEmpty()

    override fun getTrees(step: String): List<JsonNode> = getBytes(step).map { JsonSupport.objectMapper.readTree(it) }

    override fun equals(other: Any?): Boolean =
        other is StepCollection<*> && upstreamCollections == other.upstreamCollections &&
            dataMap.keys.toList() == other.dataMap.keys.toList() &&
            dataMap.all { (k, v) -> other.dataMap[k]!!.let { o -> o.size == v.size && o.indices.all { o[it].contentEquals(v[it]) } } }

    override fun hashCode(): Int =
        dataMap.entries.fold(upstreamCollections.hashCode()) { h, (k, v) ->
            v.fold(31 * h + k.hashCode()) { hh, b -> 31 * hh + b.contentHashCode() }
        }

    companion object {
        /** Binary form of a history, [write] and [read] (the name the repertoire containers call it by). */
        val IO: Companion
            get() = this

        /** Writes [collection]: the upstream histories (name, then the history), then each step's values. */
        fun write(output: MicDataOutput, collection: StepCollection<*>) {
            output.writeInt(collection.upstreamCollections.size)
            for ((name, upstream) in collection.upstreamCollections) {
                output.writeUTF(name)
                write(output, upstream)
            }
            output.writeInt(collection.dataMap.size)
            for ((step, values) in collection.dataMap) {
                output.writeUTF(step)
                output.writeInt(values.size)
                for (bytes in values) {
                    output.writeInt(bytes.size)
                    output.write(bytes)
                }
            }
        }

        /** Reads a collection written by [write]. */
        fun <T> read(input: MicDataInput): StepCollection<T> {
            val upstream = List(input.readInt()) { input.readUTF() to read<T>(input) }
            val data = LinkedHashMap<String, MutableList<ByteArray>>()
            repeat(input.readInt()) {
                val step = input.readUTF()
                data[step] = MutableList(input.readInt()) { input.readBytes(input.readInt()) }
            }
            return StepCollection(upstream, data)
        }
    }
}
