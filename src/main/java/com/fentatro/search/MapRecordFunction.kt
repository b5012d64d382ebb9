package com.fentatro.search

/** Parses a table row into [HaplotypesEvidence]; every column is required. */
object MapRecordFunction : (Map<String, String?>) -> HaplotypesEvidence {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(row: Map<String, String?>): HaplotypesEvidence =
        MapToRecordFunction(row as Map<String, String>)
}
