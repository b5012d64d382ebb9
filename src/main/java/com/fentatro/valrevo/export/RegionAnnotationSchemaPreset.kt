package com.fentatro.valrevo.export

import com.fentatro.search.AnnotationSchema

/** The annotation schemas an export argument can name. */
enum class RegionAnnotationSchemaPreset(val schema: AnnotationSchema) {
    Genes(AnnotationSchema.geneTypes),
    CDRs(AnnotationSchema.cdrFeatures),
    Features(AnnotationSchema.features)
}
