/*
 * Orders amino-acid variants by their aaVariantKey using compareValues, which places a null key
 * before any other.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AaVariant

class AaVariantKeyComparator : Comparator<AaVariant> {
    override fun compare(
        left: AaVariant,
        right: AaVariant
    ): Int = compareValues(left.aaVariantKey, right.aaVariantKey)
}
