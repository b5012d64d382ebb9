package com.fentatro.mitool.cli

import com.fentatro.core.sequence.Sequence
import com.fentatro.search.FuzzyHit
import java.util.Locale

/** Fixed leading output columns of a search result row. */
internal val BASE_COLS = listOf(
    "query_id", "query_seq", "hit_id", "hit_seq", "edit_distance",
    "n_substitutions", "n_deletions", "n_insertions", "penalty", "identity"
)

internal fun <S : Sequence<S>> hitRow(queryId: String, querySeq: String, hitId: String, hitSeq: String,
                                     hit: FuzzyHit<S>, identity: Double,
                                     qPass: List<String>, dbPass: List<String>): String {
        val cells = ArrayList<String>(BASE_COLS.size + qPass.size + dbPass.size)
        cells.add(queryId); cells.add(querySeq); cells.add(hitId); cells.add(hitSeq)
        cells.add(hit.editDistance.toString()); cells.add(hit.substitutions.toString())
        cells.add(hit.deletions.toString()); cells.add(hit.insertions.toString())
        cells.add(fmtPenalty(hit.penalty)); cells.add(fmtIdentity(identity))
        cells.addAll(qPass); cells.addAll(dbPass)
        return cells.joinToString("\t")
    }

/**
 * Whole penalties print without a decimal part: 2.0 gives "2", while 2.5 stays "2.5".
 */
private fun fmtPenalty(p: Double) = if (p == kotlin.math.floor(p)) p.toLong().toString() else p.toString()
/**
 * Locale.ROOT keeps the decimal point a dot under any system locale; 0.9 gives "0.9000".
 */
private fun fmtIdentity(v: Double) = String.format(Locale.ROOT, "%.4f", v)

internal fun noHitRow(qid: String, qseq: String, qPass: List<String>, dbPassCount: Int): String {
        val cells = ArrayList<String>()
        cells.add(qid); cells.add(qseq)
        // Eight blanks fill the hit columns of BASE_COLS after the two query cells, keeping the
        // row aligned with the header.
        repeat(8) { cells.add("") }  // hit_id, hit_seq, edit_distance, n_substitutions, n_deletions, n_insertions, penalty, identity
        cells.addAll(qPass)
        repeat(dbPassCount) { cells.add("") }
        return cells.joinToString("\t")
    }
