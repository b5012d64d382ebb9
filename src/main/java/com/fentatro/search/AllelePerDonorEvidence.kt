/*
 * Holds one per-donor allele record and loads a list of them from a delimited table. The
 * fieldAccessors keys name the columns that load asks TableReader to read. Each row then arrives
 * as a map and is passed to AllelePerDonorEvidenceParser to build a record.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.Ethnicity
import java.nio.file.Path

data class AllelePerDonorEvidence(
    val taxonId: Long,
    val alleleName: GeneVariantName,
    val alleleNameInSource: GeneVariantName,
    val source: String,
    val donor: String,
    val reliableRegion: GeneFeatures,
    val ethnicity: Ethnicity
) {
    companion object Loader {
        /**
         * Keys double as the column names read by load; reliableRegion is written in its encoded
         * string form, which the parser turns back with GeneFeatures.parse.
         */
        val fieldAccessors: Map<String, (AllelePerDonorEvidence) -> Any> = mapOf(
            "taxonId" to { it.taxonId },
            "alleleName" to { it.alleleName },
            "alleleNameInSource" to { it.alleleNameInSource },
            "source" to { it.source },
            "donor" to { it.donor },
            "reliableRegion" to { it.reliableRegion.encode() },
            "ethnicity" to { it.ethnicity },
        )

        /**
         * Returns a copy of jp with only alleleName replaced by name. alleleNameInSource and every
         * other field keep their values from jp.
         */
        fun withAlleleName(
            jp: AllelePerDonorEvidence,
            name: GeneVariantName
        ): AllelePerDonorEvidence {
            return AllelePerDonorEvidence(
                jp.taxonId,
                name,
                jp.alleleNameInSource,
                jp.source,
                jp.donor,
                jp.reliableRegion,
                jp.ethnicity
            )
        }

        /**
         * TableReader picks the separator from the path. The block receives the rows as maps keyed
         * by column name.
         */
        fun load(path: Path): List<AllelePerDonorEvidence> =
            TableReader.readTableWith(path, fieldAccessors.keys, TableReader.separatorFor(path)) {
                it.map(AllelePerDonorEvidenceParser).toList()
            }
    }
}
