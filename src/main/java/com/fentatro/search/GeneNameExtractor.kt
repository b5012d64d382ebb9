/*
 * Maps an alignment hit to its gene's name as a string.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.VDJCHit

object GeneNameExtractor : (VDJCHit) -> String {
    override fun invoke(hit: VDJCHit) = hit.gene.geneName.name
}
