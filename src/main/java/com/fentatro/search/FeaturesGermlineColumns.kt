/*
 * Validates or registers columns for each feature in a set according to the requested base. With
 * the germline base, each feature must be non-composite and tied to a single gene type, and
 * prepareExport runs between those two checks. Any other base, including null, just adds feature
 * columns.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeatures
import kotlin.jvm.functions.Function4

object FeaturesGermlineColumns : Function4<CmdExportContext, ExportParameters, GeneFeatures, ParametersFactory.Base?, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, features: GeneFeatures,
                        base: ParametersFactory.Base?) {
        features.features.forEach { feature ->
            if (base == ParametersFactory.Base.germline) {
                // A composite feature fails here before prepareExport runs for it, and a throw
                // stops the loop with earlier features already handled.
                if (feature.isComposite)
                    throw ValidationException("${context.cmdArgName}: can't export composite feature $feature", false)
                prepareExport(context, params)
                if (feature.geneType == null)
                    throw ValidationException(
                        "${context.cmdArgName}: can't render germline for $feature covering several genes", false
                    )
            } else {
                FeatureColumns.addFeatureColumns(context, params, feature)
            }
        }
    }
}
