/*
 * Always adds the feature summary first. The germline argument then registers germline output
 * after checks on the feature. A null or other argument adds the feature's ordinary columns
 * instead.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.valrevo.export.ParametersFactory

import io.lorvivel.core.GeneFeature

object GermlineFeatureExportColumn :
    (CmdExportContext, ExportParameters, GeneFeature, ParametersFactory.Base?) -> Unit {
    override operator fun invoke(
        context: CmdExportContext,
        params: ExportParameters,
        feature: GeneFeature,
        arg: ParametersFactory.Base?,
    ) {
        ExportChecks.addFeatureSummary(context, feature)
        when (arg) {
            ParametersFactory.Base.germline -> {
                // Composite features are rejected before anything germline-related is added.
                if (feature.isComposite)
                    throw ValidationException("${context.cmdArgName}: can't export composite feature $feature", false)
                context.addGermline(params)
                // This check runs after addGermline, so when it throws, the germline has already
                // been added to the context.
                if (feature.geneType == null)
                    throw ValidationException(
                        "${context.cmdArgName}: can't render germline for $feature covering several genes",
                        false
                    )
            }
            else -> ExportChecks.addFeatureColumns(context, params, feature)
        }
    }
}
