/*
 * Maps an alignment hit to the name of its gene's family.
 */
package com.fentatro.search

import com.fentatro.valrevo.basictypes.VDJCHit

object FamilyNameExtractor : (VDJCHit) -> String {
    override fun invoke(hit: VDJCHit) = hit.gene.familyName.name
}
