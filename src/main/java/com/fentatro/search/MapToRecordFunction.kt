/*
 * Converts a string-keyed map into a HaplotypesEvidence record by parsing each named entry into
 * its typed value.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.Ethnicity

/**
 * As an object it is one shared instance, and it keeps no state between calls.
 */
internal object MapToRecordFunction : Function1<Map<String, String>, HaplotypesEvidence> {
    /**
     * Every key must be present or !! throws. Non-numeric taxonId or count throws
     * NumberFormatException.
     */
    override fun invoke(field: Map<String, String>): HaplotypesEvidence {
        // Arguments are passed by position, so this order must match the HaplotypesEvidence
        // constructor.
        return HaplotypesEvidence(
            field["taxonId"]!!.toLong(),
            field["alleleName"]!!.let { GeneVariantName(it) },
            field["source"]!!,
            field["reliableRegion"]!!.let { GeneFeatures.parse(it) },
            field["ethnicity"]!!.let { Ethnicity.valueOf(it) },
            field["count"]!!.toInt()
        )
    }
}
