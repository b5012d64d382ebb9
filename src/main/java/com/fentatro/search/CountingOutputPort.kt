package com.fentatro.search

/** A port counting the elements taken, which also knows how many it will give in total. */
interface CountingOutputPort<T : Any> : cc.redberry.pipe.util.CountingOutputPort<T> {
    /** The expected total number of elements. */
    fun expectedSize(): Long
}
