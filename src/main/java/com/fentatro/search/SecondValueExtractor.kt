package com.fentatro.search

import cc.redberry.pipe.Processor

class SecondValueExtractor : Processor<Any, Any> {
    override fun process(input: Any): Any {
        // Drops the index from an index-value pair; a null value fails, as ports carry no nulls.
        return (input as Pair<*, *>).second!!
    }
}
