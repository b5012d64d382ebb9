/*
 * Motifs of this kind attach tags through ReportState.withTags, which passes straight to the same
 * MotifMerger.merge used by fixed motifs, so tag positions are resolved the same way.
 */
package com.fentatro.search

import com.fentatro.valrevo.presets.ValreVoStepReports

sealed interface ReportingPMotif : PMotif {
    override fun withTags(tags: List<TagElement>, offset: Int): PMotif =
        ReportState.withTags(this, tags, offset)

    class ReportState {
        val reports = ArrayList<Pair<String, ValreVoStepReports>>() // mutable
        var report: ValreVoStepReports? = null              // mutable

        companion object {
            fun withTags(
                z: ReportingPMotif,
                tags: List<TagElement>,
                offset: Int
            ): PMotif {
                return PMotif.MotifMerger.merge(z, tags, offset)
            }
        }

    }
}
