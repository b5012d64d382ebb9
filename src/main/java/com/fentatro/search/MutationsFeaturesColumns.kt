/*
 * For each feature in a set, calls prepareMutations and then adds feature and export columns; the
 * fourth argument is ignored.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeatures
import kotlin.jvm.functions.Function4

object MutationsFeaturesColumns : Function4<CmdExportContext, ExportParameters, GeneFeatures, Any?, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, features: GeneFeatures, none: Any?) {
        features.features.forEach { feature ->
            prepareMutations(context, params)
            FeatureColumns.addFeatureColumns(context, params, feature)
            FeatureColumns.addExportColumns(context, feature)
        }
    }
}
