/*
 * Computes the amino-acid length cell for a set of features: the germline length for the germline
 * argument, or else the sum of each feature's sequence size. Missing data falls back to values
 * supplied by the context.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory

import io.lorvivel.core.GeneFeatures

object AminoAcidLengthColumn :
    (CalcContext, FeatureRecord, GeneFeatures, ParametersFactory.Base?) -> String {
    override operator fun invoke(
        calc: CalcContext,
        record: FeatureRecord,
        features: GeneFeatures,
        arg: ParametersFactory.Base?,
    ): String = when (arg) {
        ParametersFactory.Base.germline -> {
            germlineLength(record, features)?.toString() ?: calc.noGermlineValue()
        }
        else -> {
            val sequences = features.features.map { feature -> record.aminoAcids(feature) }
            when {
                // One missing sequence sends the whole cell to the fallback instead of a partial
                // sum; sizes 3 and 5 give "8".
                sequences.any { it == null } -> calc.featuresValue(record, features)
                else -> sequences.sumOf { it!!.size() }.toString()
            }
        }
    }
}
