/*
 * Adds one gene feature's columns to the export context through FeatureColumns.addFeatureColumns
 * alone, without the extra export columns.
 */
package com.fentatro.search

import io.lorvivel.core.GeneFeature
import kotlin.jvm.functions.Function3

object FeatureColumnsOnly : Function3<CmdExportContext, ExportParameters, GeneFeature, Unit> {
    override fun invoke(context: CmdExportContext, params: ExportParameters, feature: GeneFeature) =
        FeatureColumns.addFeatureColumns(context, params, feature)
}
