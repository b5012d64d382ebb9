/*
 * Holds an allele record with a count per source and ethnicity, and loads a list of them from a
 * delimited table. fieldAccessors names the columns, including geneName taken from the allele
 * name. load reads every listed column except geneName and passes each row map to
 * MapRecordFunction.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.Ethnicity
import java.nio.file.Path

data class HaplotypesEvidence(
    val taxonId: Long,
    val alleleName: GeneVariantName,
    val source: String,
    val reliableRegion: GeneFeatures,
    val ethnicity: Ethnicity,
    val count: Int
) {
    companion object Loader {
        /**
         * reliableRegion is given in its encoded string form, while the other values are returned
         * as they are.
         */
        val fieldAccessors: Map<String, (HaplotypesEvidence) -> Any> = mapOf(
            "taxonId" to { it.taxonId },
            "alleleName" to { it.alleleName },
            "geneName" to { it.alleleName.geneName },
            "source" to { it.source },
            "reliableRegion" to { it.reliableRegion.encode() },
            "ethnicity" to { it.ethnicity },
            "count" to { it.count },
        )

        // geneName is derived from alleleName, so it is not read back from the table
        fun load(path: Path): List<HaplotypesEvidence> =
            TableReader.readTableWith(path, fieldAccessors.keys - "geneName", TableReader.separatorFor(path)) {
                it.map(MapRecordFunction).toList()
            }
    }
}
