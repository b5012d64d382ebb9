package com.fentatro.search

/** Column functions written against the older name of the calculation context. */
typealias ExportContext = CalcContext

// The placeholders of CalcContext, as called in the column functions.
fun CalcContext.noGeneValue(): String = noGeneValue
fun CalcContext.noTagValue(): String = noTagValue
fun CalcContext.regionNotCoveredValue(): String = regionNotCoveredValue

/** Written for germline cells whose gene has no germline sequence. */
fun CalcContext.noGermlineValue(): String = if (blank) "" else "no_germline"
