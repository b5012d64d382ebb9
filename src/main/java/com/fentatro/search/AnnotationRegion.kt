package com.fentatro.search

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType

/** A region of an annotation schema: a gene feature, or all of one gene type. */
class AnnotationRegion private constructor(val name: String, val feature: GeneFeature?, val geneType: GeneType?) {
    constructor(feature: GeneFeature) : this(GeneFeature.encode(feature), feature, null)
    constructor(geneType: GeneType) : this(geneType.letter.toString(), null, geneType)
}
