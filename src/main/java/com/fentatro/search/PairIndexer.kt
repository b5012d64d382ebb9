package com.fentatro.search

import cc.redberry.pipe.util.Indexer

/**
 * Reads the Long first component of an index pair as its position.
 */
object PairIndexer : Indexer<Any> {
    override fun getIndex(object1: Any): Long {
        return (object1 as Pair<Long, Any>).first
    }
}
