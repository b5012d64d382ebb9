/*
 * Looks up a named string property of a gene. Names match case-insensitively, and an unknown name
 * returns null.
 */
package com.fentatro.search

import io.lorvivel.core.Chains
import io.lorvivel.core.VDJCGene

object GeneProperties {
    fun getProperty(gene: VDJCGene, propertyName: String): String? {
        if (propertyName.equals("reliablechain", ignoreCase = true)) {
            val chains = gene.chains

            // TRA, TRD and TRAD all report the single value TRAD; any other chain set reports its
            // own string form.
            return if (chains == Chains.TRA || chains == Chains.TRD || chains == Chains.TRAD)
                "TRAD"
            else
                chains.toString()
        } else if (propertyName.equals("geneName", ignoreCase = true)) {
            return gene.geneName.name
        } else if (propertyName.equals("geneVariantName", ignoreCase = true)) {
            return gene.name.name
        } else if (propertyName.equals("familyName", ignoreCase = true)) {
            return gene.familyName.name
        }
        return null
    }
}
