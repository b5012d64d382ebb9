package com.fentatro.valrevo.util

import io.lorvivel.core.GeneType

/** A value for the V gene and one for the J gene. */
data class VJPair<T>(val v: T, val j: T) {
    /** The value of [type], which must be V or J. */
    operator fun get(type: GeneType): T = when (type) {
        GeneType.Variable -> v
        GeneType.Joining -> j
        else -> throw IllegalArgumentException("No $type in a VJ pair")
    }

    fun <R> map(function: (T) -> R): VJPair<R> = VJPair(function(v), function(j))

    companion object {
        /** The pair of [function] applied to V and to J. */
        @JvmStatic
        fun <T> byGeneType(function: (GeneType) -> T): VJPair<T> =
            VJPair(function(GeneType.Variable), function(GeneType.Joining))
    }
}
