/*
 * Checks or registers columns for a single feature by base. The germline base requires a
 * non-composite feature covering one gene type and calls prepareExport between those checks, while
 * any other base, including null, adds the feature columns instead.
 */
package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function4

object GermlineFeatureColumn : Function4<CmdExportContext, ExportParameters, GeneFeature, ParametersFactory.Base?, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, feature: GeneFeature,
                        base: ParametersFactory.Base?) {
        if (base == ParametersFactory.Base.germline) {
            if (feature.isComposite)
                throw ValidationException("${context.cmdArgName}: can't export composite feature $feature", false)
            // Runs after the composite check, so a composite feature never reaches prepareExport.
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
