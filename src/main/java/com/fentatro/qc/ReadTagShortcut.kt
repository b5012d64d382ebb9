/*
 * A SearchResult that carries a list of HitTemplate values, keeping their order.
 */
package com.fentatro.qc

data class ReadTagShortcut(val tarInfoByVariantId: List<HitTemplate>) : SearchResult
