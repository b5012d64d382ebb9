/*
 * Helpers for region lists and mutation-coordinate conversion.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence
import com.fentatro.mitool.repertoire.container.Parent

object RegionUtils {

    /**
     * The complete feature, when named, comes first and spans the whole parent sequence [0,
     * length).
     */
    @JvmStatic
    fun regionsOf(parent: Parent): List<ParentRegion> =
        listOfNotNull(parent.completeFeatureName?.let { ParentRegion(it, 0, parent.seq.size()) }) + parent.regions

    /**
     * Both positions must share the origin's frame; origin 2 with positions 5 and 8 passes, 6 does
     * not.
     */
    @JvmStatic
    fun isInFrame(position: Int, other: Int, origin: Int): Boolean =
        position >= origin && (position - origin) % 3 == 0 && (other - origin) % 3 == 0

    // A negative value v stands for position -v - 1.
    @JvmStatic
    fun toNonNegative(value: Int): Int =
        if (value < 0) -value - 1 else value

    /**
     * Position 0 maps to 0 directly; others are converted, then clamped to [0, maxPosition].
     */
    @JvmStatic
    fun <S : Sequence<S>> clampedSeqPosition(mutations: Mutations<S>, position: Int, maxPosition: Int): Int =
        if (position == 0) 0 else toNonNegative(mutations.convertToSeq2Position(position)).coerceIn(0, maxPosition)
}
