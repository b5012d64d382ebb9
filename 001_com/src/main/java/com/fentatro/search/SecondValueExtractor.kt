package com.fentatro.search

import cc.redberry.pipe.Processor

class SecondValueExtractor : Processor<Any, Any?> {
    override fun process(input: Any): Any? {
        // Drops the index from an index-value pair; the value may be null.
        return (input as Pair<*, *>).second
    }
}
