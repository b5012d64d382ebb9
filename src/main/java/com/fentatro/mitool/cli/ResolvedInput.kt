package com.fentatro.mitool.cli

/**
 * Resolved view of the input TSV: column indices for sequence, bucketing columns,
 * optional ID column, and pass-through columns.
 */
internal class ResolvedInput(
    val tsv: Tsv,
    val seqIdx: Int,
    val idIdx: Int,         // -1 if no id column → use row index
    val bucketIdxs: IntArray,
    val passIdxs: IntArray
) {
    /**
     * Header names of the pass-through columns, in the same order as passIdxs.
     */
    val passNames: List<String> get() = passIdxs.map { tsv.headers[it] }

    /**
     * Without an ID column the zero-based row index is the ID, so row 3 gives "3".
     */
    fun id(row: Int): String =
        if (idIdx >= 0) tsv.rows[row].cell(idIdx) else row.toString()

    /** Pass-through attr values for a row, in [passNames] order. */
    fun pass(row: Int): List<String> =
        passIdxs.map { tsv.rows[row].cell(it) }
}
