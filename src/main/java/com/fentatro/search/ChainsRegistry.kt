package com.fentatro.search

import io.lorvivel.core.GeneType

/** Labels of the gene types of a chain, as written in keys like "V:Variable". */
object ChainsRegistry {
    data class Entry(val label: String, val chain: GeneType)
}
