package com.fentatro.search

/** Writes records to an output, which [close] finishes. */
interface SequenceWriter<T> : AutoCloseable {
    fun write(record: T)
}
