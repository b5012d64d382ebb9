package com.fentatro.mitool.cli

/** Told when --infer-min-records-per-consensus finds no threshold in the input. */
class ThresholdMissingMessage(private val params: Consensus.Params) {
    override fun toString(): String =
        "No threshold for the minimal number of records per ${params.groupingTags} group found in the input; " +
                "using minRecordsPerConsensus = ${params.parameters.minRecordsPerConsensus}."
}

/** Told when --infer-min-records-per-consensus takes the threshold from the input. */
class ThresholdFoundMessage(private val threshold: Double) {
    override fun toString(): String =
        "Minimal number of records per consensus inferred from the input: ${threshold.toInt()}."
}
