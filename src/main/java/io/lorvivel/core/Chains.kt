package io.lorvivel.core

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** A set of chain names (TRA, TRB, IGH, ...). */
data class Chains @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val items: Set<String>
) : Comparable<Chains> {
    /** By the sorted chain names, so the same chains always sort alike. */
    override fun compareTo(other: Chains): Int =
        items.sorted().joinToString(",").compareTo(other.items.sorted().joinToString(","))

    fun intersects(other: Chains) = items.any { it in other.items }

    /** No chains. */
    constructor() : this(emptySet())

    @get:JvmName("hasNoChains")
    val isEmpty: Boolean get() = items.isEmpty()

    fun isEmpty() = items.isEmpty()

    /** The chains in either set. */
    fun merge(other: Chains) = Chains(items + other.items)

    /** The chains in both sets. */
    fun intersection(other: Chains) = Chains(items intersect other.items)

    operator fun iterator(): Iterator<String> = items.iterator()

    operator fun contains(chain: String) = chain in items

    override fun toString() = items.joinToString(",")

    companion object {
        @JvmField
        val EMPTY = Chains(emptySet())

        /** All the T- and B-cell receptor chains. */
        @JvmField
        val ALL = Chains(setOf("TRA", "TRB", "TRG", "TRD", "IGH", "IGK", "IGL"))

        @JvmField
        val TRA = Chains(setOf("TRA"))

        @JvmField
        val TRD = Chains(setOf("TRD"))

        @JvmField
        val IGK = Chains(setOf("IGK"))

        @JvmField
        val IGL = Chains(setOf("IGL"))

        /** TRA and TRD together (the two share the locus). */
        @JvmField
        val TRAD = Chains(setOf("TRA", "TRD"))
    }
}
