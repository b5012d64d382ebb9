package com.fentatro.search

import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.Variant

/**
 * The nt and aa variant rows one window of input produces, with that window's assignment counts.
 */
class VariantBatch(
    val variants: List<Variant>,
    val aaVariants: List<AaVariant>,
    val assignedCount: Long,
    val ambiguousCount: Long,
    val unassignedCount: Long
)
