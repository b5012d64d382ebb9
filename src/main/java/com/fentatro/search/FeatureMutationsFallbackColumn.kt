/*
 * Describes the mutations between two gene features as text, falling back to the context's value
 * for codingGene when mutationsBetween or describeMutations yields null.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature

fun FeatureMutationsFallbackColumn(
    context: CalcContext,
    data: FeatureRecord,
    codingGene: GeneFeature,
    outputGene: GeneFeature
): String = data.mutationsBetween(codingGene, outputGene)
    ?.describeMutations()
    ?: context.featureValueOrUncovered(data, codingGene)
