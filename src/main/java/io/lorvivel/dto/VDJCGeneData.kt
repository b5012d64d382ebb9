package io.lorvivel.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.ReferencePoint
import java.util.SortedSet

/**
 * A gene record of `library.json`. A gene has either [anchorPoints] on its [baseSequence], or
 * [alleleInfo] deriving it from the base sequence by mutations. An alias ([isAlias]) names
 * another allele in meta `alleleVariantOf`. Records order by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VDJCGeneData(
    val name: GeneVariantName,
    val geneType: GeneType,
    val type: Type = Type.primary,
    @get:JsonProperty("isFunctional") @param:JsonProperty("isFunctional")
    val isFunctional: Boolean = true,
    @get:JsonProperty("isAlias") @param:JsonProperty("isAlias")
    val isAlias: Boolean = false,
    val chains: Chains = Chains(emptySet()),
    val baseSequence: BaseSequence,
    val anchorPoints: Map<ReferencePoint, Long>? = null,
    val alleleInfo: AlleleInfo? = null,
    val meta: Map<String, SortedSet<String>> = emptyMap()
) : Comparable<VDJCGeneData> {
    @Suppress("EnumEntryName")
    enum class Type { primary, alternative }

    override fun compareTo(other: VDJCGeneData) = name.compareTo(other.name)

    /** The gene name of this record (its name without the allele suffix); not a JSON field. */
    @get:com.fasterxml.jackson.annotation.JsonIgnore
    val geneName: io.lorvivel.core.GeneName get() = name.geneName
}
