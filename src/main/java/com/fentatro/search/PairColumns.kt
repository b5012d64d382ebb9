/*
 * Passes an argument spec, parameters and an optional pair straight to FeatureColumns.addColumns.
 */
package com.fentatro.search

import kotlin.jvm.functions.Function3

object PairColumns : Function3<CmdArgSpec, ExportParameters, Pair<*, *>?, Unit> {
    override fun invoke(spec: CmdArgSpec, params: ExportParameters, pair: Pair<*, *>?) =
        FeatureColumns.addColumns(spec, params, pair)
}
