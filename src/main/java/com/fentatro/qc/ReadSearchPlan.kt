/*
 * Wraps the search plan entries built from a parsed preset. search asks every entry for a hit on
 * the record and pairs the record with the best one, and toIO turns each entry into a reader.
 */
package com.fentatro.qc

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.io.sequence.IO
import java.util.Comparator

data class ReadSearchPlan(val plans: List<SearchPlanEntry>) {
    fun findPreset(name: String) =
        AbstractPresetBundleRaw.findByShortcut(plans.map(SearchPlanEntry::shortcut), name)

    val presetNames: Set<String> get() = AbstractPresetBundleRaw.shortcutSet(plans.map(SearchPlanEntry::shortcut))

    /**
     * The comparator negates the score, so hits are ranked by descending score.
     */
    private fun bestHit(record: RawRecord): ReadSearchHit =
        AbstractPresetBundleRaw.selectBest(
            plans.map { plan -> plan.findHit(record) },
            Comparator.comparing { hit: ReadSearchHit -> -hit.score }
        )

    fun search(record: RawRecord) = MicRecord(record, bestHit(record))
    fun toIO() =
        IO(plans.map { it.toReader() })

    companion object Builder {
        fun create(
            preset: String,
            settings: ReadSearchSettings
        ): ReadSearchPlan {
            // Each parsed entry is given its position in the parsed list as its index.
            val entries = SearchPlanParser.parse(preset, settings.searchSettings)
                .mapIndexed { i, l -> SearchPlanEntry(l, settings, i) }

            return ReadSearchPlan(entries)
        }
    }
}
