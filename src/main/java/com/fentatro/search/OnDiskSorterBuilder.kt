package com.fentatro.search

import cc.redberry.pipe.OutputPort
import java.util.function.ToIntFunction

/**
 * Sorts records on disk by hash and then by [comparator] (see [HashBucketSorter], which takes the
 * same arguments): records equal by the comparator come out together.
 */
class OnDiskSorterBuilder<T : Any>(
    type: Class<T>,
    hash: ToIntFunction<in T>,
    comparator: Comparator<in T>,
    bitsPerStep: Int,
    tmp: CloseAction,
    chunkSize: Int,
    cacheSize: Int,
    outputState: SerializationState,
    inputState: SerializationState,
    memoryBudget: Long,
    objectSizeInitialGuess: Long
) {
    private val sorter = HashBucketSorter(
        type, hash, comparator, bitsPerStep, tmp, chunkSize, cacheSize,
        outputState, inputState, memoryBudget, objectSizeInitialGuess
    )

    /** The order of the sorted output. */
    val comparator: Comparator<T> get() = sorter.sortingComparator

    /** Reads all of [port] and gives its records sorted; the port reports progress of reading them out. */
    fun sort(port: OutputPort<T>): LimitedCountingPort<T> = sorter.sort(port)

    /** The same as [sort]. */
    fun build(port: OutputPort<T>): LimitedCountingPort<T> = sorter.sort(port)
}
