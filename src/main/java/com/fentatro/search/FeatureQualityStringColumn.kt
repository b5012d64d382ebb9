/*
 * Returns the quality line of gene's sequence as a string, or the context's featureValue when the
 * sequence or its quality is null.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

fun FeatureQualityStringColumn(context: CalcContext, data: FeatureRecord, gene: GeneFeature): String =
    data.sequenceWithQuality(gene)?.quality?.toString() ?: context.featureValue(data, gene)
