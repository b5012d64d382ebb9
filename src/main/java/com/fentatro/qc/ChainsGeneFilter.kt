/*
 * Accepts a reference only when its VDJCGene chains contain the given chain.
 */
package com.fentatro.qc

import cc.redberry.primitives.Filter

import io.lorvivel.core.VDJCGene

class ChainsGeneFilter(private val chains: String) : Filter {

    override fun accept(o: Any): Boolean = (o as VDJCGene).chains.contains(chains)
}
