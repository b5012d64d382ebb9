/*
 * Orders NT variants by variantKey, the same ordering VariantIdComparator gives.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.container.Variant

class VariantSortComparator : Comparator<Variant> {
    override fun compare(
        left: Variant,
        right: Variant
    ): Int = compareValues(left.variantKey, right.variantKey)
}
