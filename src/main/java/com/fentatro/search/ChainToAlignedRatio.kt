/*
 * Divides the first AlignerReport's usage total for the given chains by its aligned count and
 * formats the quotient with formatRatio. A missing report, entry or value, or a JacksonException
 * while reading one, yields an empty string.
 */
package com.fentatro.search

import com.fasterxml.jackson.core.JacksonException
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.valrevo.cli.AlignerReport
import io.lorvivel.core.Chains

class ChainToAlignedRatio(private val chains: Chains) : (CalcContext, CommandReports.ReportBundle) -> String {
    override fun invoke(context: CalcContext, bundle: CommandReports.ReportBundle): String {
        // Null when the chain usage map has no entry for this chains key.
        val chain: Number? = (bundle.reports.filterIsInstance<AlignerReport>().firstOrNull()
                ?.let {
                    try {
                        it.chainUsage
                                .chains[chains]
                                ?.total
                    } catch (e: JacksonException) {
                        null
                    }
                })

        val aligned: Number? = bundle.reports.filterIsInstance<AlignerReport>().firstOrNull()
                ?.let {
                    try {
                        it.aligned
                    } catch (e: JacksonException) {
                        null
                    }
                }

        // The numerator's runtime type picks the branch, and the denominator is cast to that same
        // type; a total of 30L over 120L aligned gives 0.25.
        val cl = if (chain != null && aligned != null) {
            when (chain) {
                is Long -> (chain.toDouble() / aligned as Long).toDouble()
                is Double -> (chain.toDouble() / aligned as Double).toDouble()
                else -> throw IllegalArgumentException()
            }
        } else return ""

        return AbstractPresetBundleRaw.Companion.formatRatio(cl)
    }
}
