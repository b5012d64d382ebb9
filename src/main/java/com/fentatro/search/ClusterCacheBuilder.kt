package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.nio.file.Path

/**
 * Reads back a cache of records of [type]: a record file as [RecordWriterFactory] writes it, with a
 * state whose known objects are the first [keyLength] objects of [key] (the writer's, see
 * [CacheConfig.createKey]).
 */
class ClusterCacheBuilder<T : Any>(
    private val type: Class<T>,
    keyLength: Int,
    key: List<Any>
) {
    private val state = SerializationState(key.subList(0, keyLength))

    /** The records of [path] in the order written, read [chunkSize] at a time. */
    fun build(path: Path, chunkSize: Int): OutputPort<T> =
        RecordReaderFactory(type, chunkSize, state).createReader(path)
}
