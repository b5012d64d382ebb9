/*
 * Turns one table row, given as a map from column name to value, into an AllelePerDonorEvidence.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.Ethnicity

object AllelePerDonorEvidenceParser : (Map<String, Any?>) -> AllelePerDonorEvidence {
    /**
     * Every column must be present as a String, or the !! or the cast throws. A non-numeric
     * taxonId or an unknown ethnicity name also throws.
     */
    override fun invoke(m: Map<String, Any?>): AllelePerDonorEvidence =
        AllelePerDonorEvidence(
            (m["taxonId"]!! as String).toLong(),
            GeneVariantName(m["alleleName"]!! as String),
            GeneVariantName(m["alleleNameInSource"]!! as String),
            m["source"]!! as String,
            m["donor"]!! as String,
            GeneFeatures.parse(m["reliableRegion"]!! as String),
            Ethnicity.valueOf(m["ethnicity"]!! as String)
        )
}
