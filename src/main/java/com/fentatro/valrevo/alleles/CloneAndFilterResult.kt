package com.fentatro.valrevo.alleles

import com.fentatro.valrevo.basictypes.Clone
import io.lorvivel.core.GeneVariantName

/** A clone and whether it passed the filter for the allele search. */
open class CloneAndFilterResult(val clone: Clone, val passedFilter: Boolean)

/** A clone given to the search of one base gene, [baseGene]. */
class CloneAndFilterResultWithBaseGene(clone: Clone, passedFilter: Boolean, val baseGene: GeneVariantName) :
    CloneAndFilterResult(clone, passedFilter)
