/*
 * Builds a comma-separated string of the record's amino-acid mutations between two gene features,
 * keeping only those selected by the requested mutation type.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory.RequestedMutationType
import com.fentatro.valrevo.export.filter

import io.lorvivel.core.GeneFeature

/**
 * If any step of the safe-call chain yields null, the result comes from featureValueOrUncovered
 * for codingGene instead.
 */
fun FeatureMutationsColumn(
    context: CalcContext,
    data: FeatureRecord,
    codingGene: GeneFeature,
    outputGene: GeneFeature,
    type: RequestedMutationType?
): String = data
    .mutationsBetween(codingGene, outputGene)
    ?.aminoAcidMutations
    ?.filter(type)
    ?.encode(",")
    ?: context.featureValueOrUncovered(data, codingGene)
