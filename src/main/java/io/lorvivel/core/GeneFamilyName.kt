package io.lorvivel.core

/** Name of a gene family: the gene name up to its first '-', e.g. `IGHV1` for `IGHV1-2*02`. */
data class GeneFamilyName(val name: String) : Comparable<GeneFamilyName> {
    override fun compareTo(other: GeneFamilyName) = name.compareTo(other.name)

    override fun toString() = name
}
