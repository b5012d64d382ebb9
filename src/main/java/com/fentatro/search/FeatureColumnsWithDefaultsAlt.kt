/*
 * Adds feature columns, then export columns, for one gene feature; the fourth argument only fits
 * the four-parameter function type and is never read.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function4

object FeatureColumnsWithDefaultsAlt : Function4<CmdExportContext, ExportParameters, GeneFeature, Any?, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, feature: GeneFeature, none: Any?) {
        FeatureColumns.addFeatureColumns(context, params, feature)
        FeatureColumns.addExportColumns(context, feature)
    }
}
