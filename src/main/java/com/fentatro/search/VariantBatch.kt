package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.Variant

/**
 * The nt and aa variant rows one window of input produces, with that window's frame-shift and
 * aa-mutation-limit counts.
 */
class VariantBatch(
    val variants: List<Variant>,
    val aaVariants: List<AaVariant>,
    val frameShifts: Long,
    val numberOfExceedAaMutations: Long,
    val readsWithExceedAaMutations: Long,
    val moleculesWithExceedAaMutations: Long
)
