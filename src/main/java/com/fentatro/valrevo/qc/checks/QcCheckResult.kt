package com.fentatro.valrevo.qc.checks

/**
 * The status one check gave the report of [command], with the [boundaries] used. [payload] holds
 * "value" (the raw number), "printedValue" (its text) and optionally "labelOverride".
 */
data class QcCheckResult(
    val command: String,
    val status: QcChecker.QualityStatus,
    val boundaries: QcCheckWithBoundaries,
    val payload: Map<String, Any>,
)
