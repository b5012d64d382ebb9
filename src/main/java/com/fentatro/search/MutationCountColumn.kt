/*
 * Produces the mutation count across a feature set for the requested mutation type. When
 * mutationCount yields null, the context's featuresValueOrUncovered supplies the cell.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory

import io.lorvivel.core.GeneFeatures

object MutationCountColumn :
    (CalcContext, FeatureRecord, GeneFeatures, ParametersFactory.RequestedMutationType?) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        features: GeneFeatures,
        arg: ParametersFactory.RequestedMutationType?,
    ): String = mutationCount(record, features, arg)?.toString()
        ?: calc.featuresValueOrUncovered(record, features)
}
