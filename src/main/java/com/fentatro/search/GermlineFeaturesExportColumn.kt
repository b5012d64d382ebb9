/*
 * Per-feature variant for a feature set that adds no summary. Each feature takes the germline path
 * or the column path according to the shared argument. A rejected feature throws and ends the
 * loop, and the entries for earlier features stay in the context.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.valrevo.export.ParametersFactory

import io.lorvivel.core.GeneFeatures

object GermlineFeaturesExportColumn :
    (CmdExportContext, ExportParameters, GeneFeatures, ParametersFactory.Base?) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        features: GeneFeatures,
        arg: ParametersFactory.Base?,
    ) {
        features.features.forEach { f ->
            when (arg) {
                ParametersFactory.Base.germline -> {
                    if (f.isComposite)
                        throw ValidationException("${context.cmdArgName}: can't export composite feature $f", false)
                    context.addGermline(params)
                    // addGermline has already run for this feature by the time this check throws.
                    if (f.geneType == null)
                        throw ValidationException(
                            "${context.cmdArgName}: can't render germline for $f covering several genes",
                            false
                        )
                }
                else -> ExportChecks.addFeatureColumns(context, params, f)
            }
        }
    }
}
