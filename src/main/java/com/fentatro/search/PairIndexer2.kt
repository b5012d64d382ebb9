/*
 * Reads the Long index from the first element of an indexed pair; any other input fails the cast.
 */
package com.fentatro.search

import cc.redberry.pipe.util.Indexer

object PairIndexer2 : Indexer<Any?> {
    override fun getIndex(o: Any?): Long {
        return (o as Pair<Long, *>).first
    }
}
