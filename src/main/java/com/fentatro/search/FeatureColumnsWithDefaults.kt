/*
 * Registers both column sets for one gene feature: feature columns first, then export columns, in
 * that fixed order.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function3

object FeatureColumnsWithDefaults : Function3<CmdExportContext, ExportParameters, GeneFeature, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, feature: GeneFeature) {
        FeatureColumns.addFeatureColumns(context, params, feature)
        FeatureColumns.addExportColumns(context, feature)
    }
}
