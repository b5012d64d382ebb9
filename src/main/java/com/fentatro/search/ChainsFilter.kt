/*
 * Accepts a gene when its chains contain the given chain name.
 */
package com.fentatro.search

import cc.redberry.primitives.Filter
import io.lorvivel.core.VDJCGene

class ChainsFilter(private val chain: String) : Filter<Any> {

    override fun accept(obj: Any) = (obj as VDJCGene).chains.contains(chain)

}
