/*
 * Finds, for each query row of a TSV, every database row whose sequence lies within an edit
 * budget, and writes one tab-separated row per query/DB pair. Rows of both files are grouped into
 * buckets by the --bucket-by columns, and within each bucket by sequence, so only same-bucket
 * pairs are compared. For each shared bucket, a prefix tree is built over the DB sequences, and
 * every query sequence is searched on a thread pool. Results come back in sequence order and are
 * drained into a RowSink. Hits are found per sequence, then expanded to every query row and DB row
 * that carries that sequence.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.mapInParallelOrdered
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.defaultLazy
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.Database
import com.fentatro.search.DatabaseEntry
import com.fentatro.search.FuzzyHit
import com.fentatro.search.HashUtils
import com.fentatro.search.SearchCriteria
import com.fentatro.search.TagIndex
import kotlin.io.path.bufferedWriter
import java.util.Locale

/** Fixed leading output columns of a search result row. */
internal val BASE_COLS = listOf(
    "query_id", "query_seq", "hit_id", "hit_seq", "edit_distance",
    "n_substitutions", "n_deletions", "n_insertions", "penalty", "identity"
)

/**
 * Cells follow BASE_COLS order, then query pass-through cells, then DB pass-through cells;
 * outputHeader builds the header in the same order, so the two must change together.
 */
internal fun <S : Sequence<S>> hitRow(queryId: String, querySeq: String, hitId: String, hitSeq: String,
                                     hit: FuzzyHit<S>, identity: Double,
                                     qPass: List<String>, dbPass: List<String>): String {
        // Presized to the final column count, so the list never grows.
        val cells = ArrayList<String>(BASE_COLS.size + qPass.size + dbPass.size)
        cells.add(queryId); cells.add(querySeq); cells.add(hitId); cells.add(hitSeq)
        cells.add(hit.editDistance.toString()); cells.add(hit.substitutions.toString())
        cells.add(hit.deletions.toString()); cells.add(hit.insertions.toString())
        cells.add(fmtPenalty(hit.penalty)); cells.add(fmtIdentity(identity))
        cells.addAll(qPass); cells.addAll(dbPass)
        return cells.joinToString("\t")
    }

/**
 * A whole-number penalty prints without a fraction: 3.0 gives "3", while 1.5 stays "1.5".
 */
private fun fmtPenalty(p: Double) = if (p == kotlin.math.floor(p)) p.toLong().toString() else p.toString()
/**
 * Locale.ROOT keeps the decimal separator a dot on every platform; 0.85 prints as "0.8500".
 */
private fun fmtIdentity(v: Double) = String.format(Locale.ROOT, "%.4f", v)

/**
 * Emits as many cells as hitRow: 2 query cells, 8 blanks for the hit columns, the query
 * pass-through cells and dbPassCount blanks, so the columns stay aligned with the header.
 */
internal fun noHitRow(qid: String, qseq: String, qPass: List<String>, dbPassCount: Int): String {
        val cells = ArrayList<String>()
        cells.add(qid); cells.add(qseq)
        repeat(8) { cells.add("") }  // hit_id, hit_seq, edit_distance, n_substitutions, n_deletions, n_insertions, penalty, identity
        cells.addAll(qPass)
        repeat(dbPassCount) { cells.add("") }
        return cells.joinToString("\t")
    }

/**
 * All-hits search of query rows against database rows. Every query is compared with the
 * database rows of the same bucket, within the edit budget given by `--parameters`
 * (fixed budget) or `--identity` (threshold budget). Each accepted hit becomes one output row.
 */
class SearchAll : CliktCommand(
    help = "All-hits search of query sequences against a database (every hit within the edit distance).",
    name = "search-all"
) {

    private val queryFile by argument(help = "Query *.tsv file")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .withType(InputFileType.TSV)

    private val outputFile by argument(help = "Output *.tsv file")
        .path()
        .withType(InputFileType.TSV)

    private val alphabet by option("-a", "--alphabet", help = "Sequence alphabet")
        .choice(*SEARCH_ALPHABETS.toTypedArray())
        .required()

    private val dbFile by option("-d", "--database", help = "Database *.tsv file")
        .path(mustExist = true, canBeDir = false, mustBeReadable = true)
        .required()
    private val dbSeqColumn by option("--db-seq-column", help = "DB sequence column (default: first column)")
    private val dbIdColumn by option("--db-id-column", help = "DB id column (default: second column)")

    private val querySeqColumn by option("-c", "--query-seq-column", help = "Query sequence column").required()
    private val queryIdColumn by option("--query-id-column", help = "Query id column (default: row index)")

    private val parametersSpec by option(
        "-p", "--parameters",
        help = "Edit budget: preset name (e.g. twoMismatchesOrIndels), inline JSON, or a JSON file path. Mutually exclusive with --identity."
    )
    private val identitySpec by option(
        "--identity",
        help = "Sequence identity threshold as fraction or percent (e.g. 0.85 or 85%), over the longer sequence. Mutually exclusive with --parameters."
    )
    private val indels by option("--indels", help = "Allow insertions/deletions (Levenshtein) instead of substitutions only; requires --identity")
        .flag()
    private val indelPenalty by option(
        "--indel-penalty",
        help = "Cost of one indel relative to one substitution, spent from the same per-query edit budget (default 3.0); requires --indels"
    ).double()

    private val bucketBy by option("--bucket-by", help = "Comma-separated columns to bucket by (e.g. v_call,j_call); only same-bucket pairs are compared")
    private val queryPassThrough by option("--query-pass-through", help = "Comma-separated query columns to copy into output (q_ prefix)")
    private val dbPassThrough by option("--db-pass-through", help = "Comma-separated DB columns to copy into output (db_ prefix)")

    /**
     * Sets the parallelism of mapInParallelOrdered in searchBucket.
     */
    private val threads by option("--threads", help = "Number of processing threads").int().defaultLazy {
        Runtime.getRuntime().availableProcessors()
    }
    private val hitsOnly by option("--hits-only", help = "Emit only queries that have at least one hit").flag()

    /**
     * Calls a generic method so the chosen alphabet's sequence type is bound to S for the whole
     * search.
     */
    override fun run(): Unit = run1(alphabet)

    private fun <S : Sequence<S>> run1(alphabet: Alphabet<S>) {
        // Criteria are built first, so conflicting budget options fail before any file is read.
        val searchCriteria = buildCriteria()
        val query = resolveQueryInput()
        val db = resolveDbInput()
        val queryBuckets = bucketsOf(query)
        val dbBuckets = bucketsOf(db)
        // A 1 MiB write buffer; use closes the writer even if a bucket search throws.
        outputFile.bufferedWriter(bufferSize = 1 shl 20).use { writer ->
            val sink = RowSink(writer, outputHeader(query, db))
            // Buckets come in HashMap iteration order, not input order. Buckets present only in
            // the DB produce no rows.
            for ((key, qIdx) in queryBuckets) {
                val dIdx = dbBuckets[key]
                // A query bucket with no DB counterpart cannot match, so each of its rows gets a
                // no-hit row, unless --hits-only is set.
                if (dIdx == null) {
                    if (!hitsOnly) sink.write(noHitRows(query, qIdx, db.passIdxs.size))
                    continue
                }
                val results = searchBucket(alphabet, searchCriteria, query, db, qIdx, dIdx)
                // take() returns null once the port is exhausted; the loop writes each sequence's
                // rows in sequence order.
                while (true) sink.write(results.take() ?: break)
            }
            // The count excludes the header line and goes to stderr, so it stays out of the TSV.
            System.err.println("search-all: ${sink.rowsWritten} output rows")
        }
    }

    /** Searches one bucket; an ordered output port of the output rows of each distinct query sequence, in input order. */
    private fun <S : Sequence<S>> searchBucket(
        alphabet: Alphabet<S>,
        criteria: SearchCriteria,
        query: ResolvedInput,
        db: ResolvedInput,
        qb: TagIndex,
        dbb: TagIndex,
    ): OutputPort<List<String>> {
        // Each entry's name is its index in dbb.names; hitRows parses the name back with toInt()
        // to find the DB rows for a hit.
        val dbEntries = dbb.names.mapIndexed { i, seq -> DatabaseEntry(alphabet, seq, i.toString()) }
        // A separate tree is built for every bucket, so only same-bucket sequences can be reached.
        val tree = AbstractPresetBundleRaw.buildPrefixTree(Database(alphabet, dbEntries))
        val seqCounter = CUtils.asOutputPort(qb.names.indices)
        // Work runs on several threads, but results come out in index order, which keeps the
        // output deterministic.
        return seqCounter.mapInParallelOrdered(threads) { seqInd ->
            val seq = alphabet.parse(qb.names[seqInd])
            val size = seq.size()
            // The criteria receive the query length, so the edit budget can differ from query to
            // query.
            val parameters = criteria.getParameters(size)
            val cursor = tree.search(seq, parameters, null)
            // keep only the first hit reported for each database entry
            val unique = LinkedHashMap<DatabaseEntry<S>, FuzzyHit<S>>()
            while (true) {
                val entry = cursor.next() ?: break
                // getOrPut runs its lambda only for an entry not yet seen, so the cursor's counts
                // are read at the first report of that entry.
                unique.getOrPut(entry) {
                    FuzzyHit(entry, cursor.editDistance(), cursor.mismatches(), cursor.insertions(), cursor.deletions(), cursor.penalty())
                }
            }
            // A second check uses both lengths: the tree search only knew the query length when
            // its budget was chosen.
            val hits = unique.values.toList().filter {
                criteria.isAcceptable(it.editDistance, size, it.entry.sequence.size())
            }
            hitRows(query, db, qb, dbb, seqInd, hits)
        }
    }

    /** Builds the edit budget / acceptance rule from the -p/--parameters and --identity flags. */
    private fun buildCriteria(): SearchCriteria {
        // Checks that exactly one budget mode is set and that the indel options are consistent, so
        // one of the two parses below yields a value.
        validateEditBudgetOptions(
            hasParameters = parametersSpec != null,
            hasIdentity = identitySpec != null,
            indels = indels,
            indelPenalty = indelPenalty,
        )
        val params = parametersSpec?.let { parseTreeSearchParameters(it) }
        val identity = identitySpec?.let { parseIdentity(it) }
        return when {
            params != null -> SearchCriteria.FixedParameters(params)
            // The indel penalty defaults to 3.0 only with --indels. Without it, null is passed.
            identity != null -> SearchCriteria.ThresholdParameters(identity, if (indels) (indelPenalty ?: 3.0) else null)
            else -> error("unreachable: validateEditBudgetOptions guarantees exactly one mode")
        }
    }

    private fun resolveQueryInput(): ResolvedInput {
        val t = readTsv(queryFile)
        val seqIdx = t.requireCol(querySeqColumn)
        // -1 marks that no id column was given.
        val idIdx = queryIdColumn?.let { t.requireCol(it) } ?: -1
        return ResolvedInput(t, seqIdx, idIdx, t.requireCols(bucketBy), t.requireCols(queryPassThrough))
    }

    private fun resolveDbInput(): ResolvedInput {
        val t = readTsv(dbFile)
        // Falls back from the explicit column, to a column with the same name as the query
        // sequence column, to column 0. For example, query column "cdr3" at DB index 2 gives 2.
        val seqIdx = dbSeqColumn?.let { t.requireCol(it) }
            ?: t.colIndex(querySeqColumn).takeIf { it >= 0 } ?: 0
        // Falls back from the explicit column, to the query id column's name, to a column named
        // "id", to column 1, or to column 0 when there is only one column (the id then equals the
        // sequence).
        val idIdx = dbIdColumn?.let { t.requireCol(it) }
            ?: queryIdColumn?.let { t.colIndex(it) }?.takeIf { it >= 0 }
            ?: t.colIndex("id").takeIf { it >= 0 }
            ?: if (t.headers.size > 1) 1 else 0
        return ResolvedInput(t, seqIdx, idIdx, t.requireCols(bucketBy), t.requireCols(dbPassThrough))
    }

    /**
     * Maps bucket key to a TagIndex that records, for each sequence, the row indexes carrying it.
     * bucketKey returns "" for an empty column list, so all rows then share one bucket.
     */
    private fun bucketsOf(input: ResolvedInput): Map<String, TagIndex> {
        val map = HashMap<String, TagIndex>()
        for ((i, row) in input.tsv.rows.withIndex()) {
            val idx = map.getOrPut(bucketKey(row, input.bucketIdxs)) { TagIndex() }
            // cell() returns "" past the end of a short row, so ragged rows do not throw.
            idx.add(row.cell(input.seqIdx), i)
        }
        return map
    }

    private fun outputHeader(query: ResolvedInput, db: ResolvedInput): List<String> =
        BASE_COLS + query.passNames.map { "q_$it" } + db.passNames.map { "db_$it" }

    /** Output rows for every query row carrying sequence [seqInd]: one per accepted hit and matching DB row, or a no-hit row. */
    private fun <S : Sequence<S>> hitRows(
        query: ResolvedInput,
        db: ResolvedInput,
        qIdx: TagIndex,
        dIdx: TagIndex,
        seqInd: Int,
        hits: List<FuzzyHit<S>>,
    ): List<String> {
        // The identity below uses the string lengths of these TagIndex sequences.
        val queryContent = qIdx.names[seqInd]
        val rows = ArrayList<String>()
        // A sequence can appear in several query rows; each row gets its own copy of the hits,
        // with its own id and pass-through cells.
        for (qRow in qIdx.getIndexList(seqInd)) {
            val qId = query.id(qRow)
            val qPass = query.pass(qRow)
            if (hits.isEmpty()) {
                if (!hitsOnly) rows.add(noHitRow(qId, queryContent, qPass, db.passIdxs.size))
                continue
            }
            for (hit in hits) {
                // Resolves a hit back to its DB sequence and the DB rows carrying it. The output
                // size is query rows × hits × DB rows: for example, 2 query rows and 3 hits, each
                // with 2 DB rows, give 12 rows.
                val dbContentRows = HashUtils(dIdx.names[hit.entry.name.toInt()], dIdx.getIndexList(hit.entry.name.toInt()))
                // Identity is computed once per hit, from its edit distance and both sequence
                // lengths, and is shared by all DB rows of that hit.
                val identity = AbstractPresetBundleRaw.identity(hit.editDistance, queryContent.length, dbContentRows.content.length)
                for (dRow in dbContentRows.bIndexes) {
                    rows.add(hitRow(qId, queryContent, db.id(dRow), dbContentRows.content, hit, identity, qPass, db.pass(dRow)))
                }
            }
        }
        return rows
    }

    /** No-hit rows for every query row of a bucket that has no DB counterpart. */
    private fun noHitRows(query: ResolvedInput, qIdx: TagIndex, dbPassCount: Int): List<String> {
        val rows = ArrayList<String>()
        // Walks every sequence of the bucket and every query row carrying it, so each query row
        // yields exactly one no-hit row.
        for (seqInd in qIdx.names.indices) {
            val queryContent = qIdx.names[seqInd]
            for (qRow in qIdx.getIndexList(seqInd)) {
                rows.add(noHitRow(query.id(qRow), queryContent, query.pass(qRow), dbPassCount))
            }
        }
        return rows
    }
}
