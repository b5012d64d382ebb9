/*
 * Registers columns for every feature in a set, adding each feature's feature columns and then its
 * export columns before moving to the next; the fourth argument is unused.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import kotlin.jvm.functions.Function4

object FeaturesColumnsBoth : Function4<CmdExportContext, ExportParameters, GeneFeatures, Any?, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters,
                        features: GeneFeatures, none: Any?) {
        features.features.forEach { feature ->
            FeatureColumns.addFeatureColumns(context, params, feature)
            FeatureColumns.addExportColumns(context, feature)
        }
    }
}
