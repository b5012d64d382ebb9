/*
 * Passes the spec, parameters and pair to FeatureColumns.addColumns with an explicit false; the
 * fourth argument is ignored.
 */
package com.fentatro.search

import kotlin.jvm.functions.Function4

object PairColumnsNoFlag : Function4<CmdArgSpec, ExportParameters, Pair<*, *>?, Any?, Unit> {
    override fun invoke(spec: CmdArgSpec, params: ExportParameters, pair: Pair<*, *>?, none: Any?) =
        FeatureColumns.addColumns(spec, params, pair, false)
}
