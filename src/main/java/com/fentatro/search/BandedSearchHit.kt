package com.fentatro.search

/** The best database entry of a banded alignment search, with its penalty and alignment score. */
class BandedSearchHit(val entry: DatabaseEntry<*>, val penalty: Int, val score: Int) : SearchResult {
    /** The licence code typed in at `activate-license`; parsed as any other source. */
    class LicenseCodeSource(private val code: String) : LicenseSource {
        override fun fetch(): LicenseResult<LicenseEnvelope> = LicenseEnvelope.parse(code)

        override fun toString() = "license code given on input"
    }

    override fun getColumnNames(): List<String> = listOf(entry.name, penalty.toString(), score.toString())
}
