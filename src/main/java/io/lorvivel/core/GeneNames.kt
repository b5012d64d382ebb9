package io.lorvivel.core

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** Name of a gene without its allele suffix, e.g. `IGHV1-2`. */
data class GeneName(@get:JsonValue val name: String) : Comparable<GeneName> {
    override fun compareTo(other: GeneName) = name.compareTo(other.name)

    override fun toString() = name
}

/**
 * Name of a gene variant (allele), e.g. `IGHV1-2*02`: the gene name, then `*` and the suffix.
 * A name without `*` is the gene name itself with an empty suffix.
 */
data class GeneVariantName @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val name: String
) : Comparable<GeneVariantName> {
    val geneName: GeneName get() = GeneName(name.substringBefore('*'))

    val suffix: String get() = name.substringAfter('*', "")

    override fun compareTo(other: GeneVariantName) = name.compareTo(other.name)

    override fun toString() = name
}
