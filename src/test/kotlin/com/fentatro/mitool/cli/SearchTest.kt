package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SearchTest {
    private fun run(dir: Path, alphabet: String, db: List<String>, query: List<String>, params: String,
                    vararg extra: String): List<String> {
        val dbFile = dir.resolve("db.tsv").also { Files.write(it, listOf("sequence\tname") + db) }
        val input = dir.resolve("in.tsv").also { Files.write(it, listOf("id\tseq") + query) }
        val paramsFile = dir.resolve("params.json").also { Files.writeString(it, params) }
        val output = dir.resolve("out.tsv")
        Search().parse(listOf("-a", alphabet, "-c", "seq", "-d", dbFile.toString(), "-p", paramsFile.toString(),
            "--threads", "2") + extra + listOf(input.toString(), output.toString()))
        return Files.readAllLines(output)
    }

    private fun banded(scoring: String, maxPenalty: Int) =
        """{"type": "banded_alignment_search_top", "scoring": $scoring, "band": 3, "maxPenalty": $maxPenalty}"""

    @Test
    fun nucleotideQueriesGetTheirBestEntryOrNA(@TempDir dir: Path) {
        val db = listOf("ACGTACGTACGTACGTACGT\tseqA", "TTTTGGGGCCCCAAAATTTT\tseqB", "GATTACAGATTACAGATTAC\tseqC")
        val query = listOf(
            "exact\tACGTACGTACGTACGTACGT",
            "mismatch\tTTTTGGGGCCCAAAAATTTT",   // C -> A: 5 - (-4) = 9
            "deletion\tGATTACAGATTAGATTAC",      // 2 letters less: 90 - 2 * 5, penalty 100 - 80
            "none\tCCCCCCCCCCCCCCCCCCCC",
            "invalid\tAC!GT"
        )
        val params = banded("""{"match": 5, "mismatch": -4, "gap": {"type": "linear", "gapPenalty": -5}}""", 20)
        assertEquals(
            listOf(
                "id\tseq\ttopHit\tpenalty\tscore",
                "exact\tACGTACGTACGTACGTACGT\tseqA\t0\t100",
                "mismatch\tTTTTGGGGCCCAAAAATTTT\tseqB\t9\t91",
                "deletion\tGATTACAGATTAGATTAC\tseqC\t20\t80",
                "none\tCCCCCCCCCCCCCCCCCCCC\tNA\tNA\tNA",
                "invalid\tAC!GT\tNA\tNA\tNA"
            ),
            run(dir, "nt", db, query, params)
        )
    }

    @Test
    fun aminoAcidsScoreWithBlosum62AndAffineGapsAndHitsOnlyDropsMisses(@TempDir dir: Path) {
        // self scores under BLOSUM62: MKWVTFISLL 52, MKWVTAAFISLL 60
        val db = listOf("MKWVTFISLL\tp1", "MKWVTAAFISLL\tp2")
        val query = listOf(
            "sub\tMKWVTFISLI",     // L -> I scores 2 instead of 4
            "gap\tMKWVTFISLL",     // exact p1; against p2 one gap of 2: 52 - 10 - 1 = 41 (checked below)
            "miss\tPPPPPPPPPP"
        )
        val params = banded("""{"matrix": "blosum62", "gap": {"type": "affine", "openPenalty": -10, "extensionPenalty": -1}}""", 5)
        assertEquals(
            listOf("id\tseq\ttopHit\tpenalty\tscore", "sub\tMKWVTFISLI\tp1\t2\t50", "gap\tMKWVTFISLL\tp1\t0\t52"),
            run(dir, "aa", db, query, params, "--hits-only")
        )
        val wide = banded("""{"matrix": "BLOSUM62", "gap": {"type": "affine", "openPenalty": -10, "extensionPenalty": -1}}""", 30)
        assertEquals("x\tMKWVTFISLL\tp2\t19\t41", run(dir, "aa", db.subList(1, 2), listOf("x\tMKWVTFISLL"), wide)[1])
    }

    @Test
    fun missingTargetColumnFails(@TempDir dir: Path) {
        val dbFile = dir.resolve("db.tsv").also { Files.write(it, listOf("sequence\tname", "ACGT\ta")) }
        val input = dir.resolve("in.tsv").also { Files.write(it, listOf("id\tsequence", "q\tACGT")) }
        val params = dir.resolve("p.json").also {
            Files.writeString(it, banded("""{"match": 1, "mismatch": -1, "gap": {"type": "linear", "gapPenalty": -1}}""", 1))
        }
        val e = assertThrows<CliktError> {
            Search().parse(listOf("-a", "nt", "-c", "seq", "-d", dbFile.toString(), "-p", params.toString(),
                input.toString(), dir.resolve("out.tsv").toString()))
        }
        assertEquals("Can't find the target column.", e.message)
    }

    @Test
    fun prefixTreeSearchReportsTheCheapestEntryAndItsEditCount(@TempDir dir: Path) {
        val db = listOf("ACGTACGT\ta", "TTTTGGGG\tb")
        val query = listOf("x\tACGTACGT", "y\tTTTTGGGC", "z\tTTTGGGG", "w\tCCCCCCCC")
        val budget = """{"type": "tree_search_top", "parameters": {"maxSubstitutions": 1, "maxDeletions": 1, "maxInsertions": 1, "maxPenalty": 1}}"""
        assertEquals(
            listOf("id\tseq\ttopHit\tmutations", "x\tACGTACGT\ta\t0", "y\tTTTTGGGC\tb\t1", "z\tTTTGGGG\tb\t1", "w\tCCCCCCCC\tNA\tNA"),
            run(dir, "nt", db, query, budget)
        )
        // a preset name: substitutions only
        val preset = """{"type": "tree_search_top", "parameters": "oneMismatch"}"""
        assertEquals("z\tTTTGGGG\tNA\tNA", run(dir, "nt", db, query, preset)[3])
    }
}
