package com.fentatro.search

import java.util.BitSet

/** A set of node indices from 0 until [size]. */
class NodeSet(val size: Int) {
    private val bits = BitSet(size)

    fun add(node: Int) = bits.set(node)

    fun remove(node: Int) = bits.clear(node)

    /** Puts every node in. */
    fun fill() = bits.set(0, size)

    /** Makes this set equal to [other]. */
    fun assign(other: NodeSet) {
        bits.clear()
        bits.or(other.bits)
    }

    fun union(other: NodeSet) = bits.or(other.bits)

    /** Same as [union]. */
    fun or(other: NodeSet) = union(other)

    /** Removes the nodes of [other]. */
    fun minus(other: NodeSet) = bits.andNot(other.bits)

    fun intersectionSize(other: NodeSet): Int = (bits.clone() as BitSet).also { it.and(other.bits) }.cardinality()

    /** The first node at or after [from], or -1. */
    fun nextSetBit(from: Int): Int = if (from >= size) -1 else bits.nextSetBit(from)

    val isEmpty: Boolean get() = bits.isEmpty

    fun copy(): NodeSet = NodeSet(size).also { it.bits.or(bits) }

    override fun toString(): String = bits.toString()
}
