package com.fentatro.search

import com.fentatro.cli.CommandDescriptor

/** The step history of the repertoire containers: the same thing as [StepCollection]. */
typealias StepRecords<T> = StepCollection<T>

/** A copy of [collection] with [value] added after the values of the descriptor's command. */
fun <T> withRecord(collection: StepRecords<T>, descriptor: CommandDescriptor<*, *>, value: T & Any): StepRecords<T> =
    EventDispatcher.append(collection, descriptor, value)

/** The reports recorded for the descriptor's command, in order (empty if none). */
fun <R : Any> recordsFor(collection: RecordCollection<*, *>, descriptor: CommandDescriptor<*, R>): List<R> =
    EventDispatcher.findRecords(collection, descriptor) ?: emptyList()
