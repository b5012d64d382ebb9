/*
 * Lists the record's amino-acid mutations for a feature, filtered by the requested mutation type
 * and joined with commas. If the mutation result or its amino-acid mutation list is null,
 * featureValueOrUncovered on the context supplies the cell.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory
import com.fentatro.valrevo.export.filter

import io.lorvivel.core.GeneFeature

object FilteredAminoAcidMutationsColumn :
    (CalcContext, FeatureRecord, GeneFeature, ParametersFactory.RequestedMutationType?) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        feature: GeneFeature,
        arg: ParametersFactory.RequestedMutationType?,
    ): String = mutationsResult(record, feature)?.aminoAcidMutations?.filter(arg)?.encode(",")
        ?: calc.featureValueOrUncovered(record, feature)
}
