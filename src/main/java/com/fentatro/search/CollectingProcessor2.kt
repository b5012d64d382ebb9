/*
 * Passes each item through unchanged while adding its base gene to the shared set, so each gene is
 * kept once.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor

import com.fentatro.valrevo.alleles.CloneAndFilterResultWithBaseGene

class CollectingProcessor2(
    private val collected: MutableSet<Any?>
) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        val value = input as CloneAndFilterResultWithBaseGene
        collected += value.baseGene
        return input
    }
}
