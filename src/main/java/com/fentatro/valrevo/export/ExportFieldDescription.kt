package com.fentatro.valrevo.export

/** A requested export field, e.g. "-nFeature" with args ["CDR3"]. */
data class ExportFieldDescription @JvmOverloads constructor(
    val field: String,
    val args: List<String> = emptyList()
)
