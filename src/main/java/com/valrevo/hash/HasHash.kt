package com.valrevo.hash

/** An object with a content hash (equal content, equal hash), see [HashAggregator]. */
interface HasHash {
    fun objectHash(): Hash
}
