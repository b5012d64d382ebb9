package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.valrevo.trees.CloneWrapper

/**
 * Adds each clone wrapper's groupKey to the shared set and passes the input through unchanged; a
 * repeated key is stored once.
 */
class CollectingProcessor(private val collected: MutableSet<Any?>) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        collected.add((input as CloneWrapper).groupKey)
        return input
    }
}
