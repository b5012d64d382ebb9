package io.lorvivel.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** A library record of `library.json`: the genes of one taxon. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VDJCLibraryData(
    val taxonId: Long,
    val speciesNames: List<String> = emptyList(),
    val checksumVersion: Int = 1,
    val genes: List<VDJCGeneData> = emptyList()
)
