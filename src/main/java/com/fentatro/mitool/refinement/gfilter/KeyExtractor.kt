package com.fentatro.mitool.refinement.gfilter

/** Gives the grouping key of a record. */
interface KeyExtractor<T> {
    /** The class of the keys. */
    fun getClazz(): Class<*>

    fun get(record: T): Any?
}
