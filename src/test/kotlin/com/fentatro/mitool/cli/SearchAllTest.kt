package com.fentatro.mitool.cli

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.tree.TreeSearchParameters
import com.fentatro.search.PrefixTree
import com.github.ajalt.clikt.core.CliktError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SearchAllTest {
    private fun inputs(dir: Path): Pair<Path, Path> {
        val db = dir.resolve("db.tsv")
        Files.write(db, listOf("seq\tid\tv", "ACGTACGTAC\td1\tV1", "ACGTACGTTC\td2\tV2", "TTTTGGGGCC\td3\tV3"))
        val query = dir.resolve("query.tsv")
        // q1 is d1 exactly and d2 with one substitution; q2 is d1 less one T; q3 matches nothing
        Files.write(query, listOf("qid\tseq", "q1\tACGTACGTAC", "q2\tACGTACGAC", "q3\tGGGGGGGGGG"))
        return db to query
    }

    private val header = "query_id\tquery_seq\thit_id\thit_seq\tedit_distance\tn_substitutions\tn_deletions\tn_insertions\tpenalty\tidentity"

    @Test
    fun writesEveryHitWithinTheBudgetAndNoHitRows(@TempDir dir: Path) {
        val (db, query) = inputs(dir)
        val out = dir.resolve("out.tsv")
        SearchAll().parse(listOf("-a", "nt", "-d", db.toString(), "-c", "seq", "--query-id-column", "qid",
            "--db-pass-through", "v", "-p", """{"maxSubstitutions":1,"maxDeletions":1,"maxInsertions":1,"maxPenalty":1}""",
            "--threads", "2", query.toString(), out.toString()))
        assertEquals(listOf(
            "$header\tdb_v",
            "q1\tACGTACGTAC\td1\tACGTACGTAC\t0\t0\t0\t0\t0\t1.0000\tV1",
            "q1\tACGTACGTAC\td2\tACGTACGTTC\t1\t1\t0\t0\t1\t0.9000\tV2",
            // the hit has a letter the query lacks: an insertion; identity is over the longer sequence
            "q2\tACGTACGAC\td1\tACGTACGTAC\t1\t0\t0\t1\t1\t0.9000\tV1",
            "q3\tGGGGGGGGGG" + "\t".repeat(9)
        ), Files.readAllLines(out))
    }

    @Test
    fun aHitThroughADeletionCountsADeletion(@TempDir dir: Path) {
        val (db, query) = inputs(dir)
        // the query has a letter d1 lacks
        Files.write(query, listOf("qid\tseq", "q1\tACGTACGTACG"))
        val out = dir.resolve("out.tsv")
        SearchAll().parse(listOf("-a", "nt", "-d", db.toString(), "-c", "seq", "--query-id-column", "qid", "--hits-only",
            "-p", """{"maxSubstitutions":0,"maxDeletions":1,"maxInsertions":0}""", query.toString(), out.toString()))
        assertEquals(listOf(header, "q1\tACGTACGTACG\td1\tACGTACGTAC\t1\t0\t1\t0\t1\t0.9091"), Files.readAllLines(out))
    }

    @Test
    fun identityModeAndHitsOnly(@TempDir dir: Path) {
        val (db, query) = inputs(dir)
        val out = dir.resolve("out.tsv")
        // 90% of 10 letters allows one substitution; of 9 letters none, so q2 has no hit and is left out
        SearchAll().parse(listOf("-a", "nucleotide", "-d", db.toString(), "-c", "seq", "--query-id-column", "qid",
            "--identity", "90%", "--hits-only", query.toString(), out.toString()))
        assertEquals(listOf(
            header,
            "q1\tACGTACGTAC\td1\tACGTACGTAC\t0\t0\t0\t0\t0\t1.0000",
            "q1\tACGTACGTAC\td2\tACGTACGTTC\t1\t1\t0\t0\t1\t0.9000"
        ), Files.readAllLines(out))
    }

    @Test
    fun treeSearchKeepsEachBudget() {
        val tree = PrefixTree<NucleotideSequence, String>(NucleotideSequence.ALPHABET)
        for (s in listOf("ACGT", "ACGA", "ACG", "ACGTT", "AGGA", "AGG", "TTTT")) tree.put(NucleotideSequence(s), s)
        fun hits(p: TreeSearchParameters): List<String> {
            val cursor = tree.search(NucleotideSequence("ACGT"), p, null)
            return generateSequence { cursor.next()?.let { "$it:${cursor.mismatches()}/${cursor.deletions()}/${cursor.insertions()}" } }.toList()
        }
        assertEquals(listOf("ACGT:0/0/0", "ACGA:1/0/0"), hits(TreeSearchParameters(1, 0, 0, 1)))
        // a substitution costs a deletion plus an insertion, over the total budget of 1
        assertEquals(setOf("ACGT:0/0/0", "ACG:0/1/0", "ACGTT:0/0/1"), hits(TreeSearchParameters(0, 1, 1, 1)).toSet())
        val two = hits(TreeSearchParameters(2, 1, 1, 2))
        assertEquals("ACGT:0/0/0", two.first())
        assertEquals(setOf("ACGT:0/0/0", "ACGA:1/0/0", "ACG:0/1/0", "ACGTT:0/0/1", "AGGA:2/0/0", "AGG:1/1/0"), two.toSet())
        // indels at penalty 2 fit a total of 2 alone, but not beside a substitution
        val weighted = hits(TreeSearchParameters(2, 1, 1, 1.0, 2.0, 2.0, 2.0, true))
        assertEquals(setOf("ACGT:0/0/0", "ACGA:1/0/0", "ACG:0/1/0", "ACGTT:0/0/1", "AGGA:2/0/0"), weighted.toSet())
        assertEquals(setOf("ACGT:0/0/0", "ACGA:1/0/0", "AGGA:2/0/0"), hits(TreeSearchParameters(2, 0, 0, 2)).toSet())
    }

    @Test
    fun bothBudgetsGivenFailsBeforeWriting(@TempDir dir: Path) {
        val (db, query) = inputs(dir)
        val out = dir.resolve("out.tsv")
        val e = assertThrows<CliktError> {
            SearchAll().parse(listOf("-a", "nt", "-d", db.toString(), "-c", "seq", "-p", "twoMismatchesOrIndels",
                "--identity", "0.9", query.toString(), out.toString()))
        }
        assertTrue("exactly one" in e.message!!, e.message)
        assertFalse(Files.exists(out))
    }
}
