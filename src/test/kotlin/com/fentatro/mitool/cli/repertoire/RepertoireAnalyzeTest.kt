package com.fentatro.mitool.cli.repertoire

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.search.VariantFileReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class RepertoireAnalyzeTest {
    private val random = Random(11)
    private fun randomSeq(length: Int) = String(CharArray(length) { "ACGT"[random.nextInt(4)] })
    private fun rc(seq: String) = NucleotideSequence(seq).reverseComplement.toString()

    private val p1 = randomSeq(99)
    private val p2 = randomSeq(99)

    /** [p1] with a substitution at 50. */
    private val p1Mut = p1.substring(0, 50) + (if (p1[50] == 'A') 'C' else 'A') + p1.substring(51)

    /** Mates of a fragment of [s], overlapping by 40 letters. */
    private fun mates(s: String) = s.substring(0, 70) to rc(s.substring(30))


    private fun inputs(dir: Path): Pair<Path, Path> {
        val parents = Files.write(dir.resolve("parents.fasta"), listOf(">P1", p1, ">P2", p2))
        val mic = micOfPairs(dir, List(3) { mates(p1) } + List(2) { mates(p1Mut) } + List(2) { mates(p2) } +
            listOf(randomSeq(70) to randomSeq(70)))
        return parents to mic
    }

    @Test
    fun tablesAreThoseOfTheStepByStepChain(@TempDir dir: Path) {
        val (parents, mic) = inputs(dir)
        // analyze writes its step reports before anything creates the prefix's directory
        val a = Files.createDirectories(dir.resolve("a")).resolve("s").toString()
        RepertoireAnalyze().parse(listOf("--parents", parents.toString(), mic.toString(), a))

        val variants = Files.readAllLines(Path.of("$a.variants.tsv"))
        val header = variants[0].split('\t')
        val rows = variants.drop(1).map { line ->
            val f = line.split('\t')
            Triple(f[header.indexOf("parentId")], f[header.indexOf("readCount")], f[header.indexOf("mutations")])
        }
        assertEquals(setOf(Triple("P1", "3", ""), Triple("P1", "2", "S${p1[50]}51${p1Mut[50]}"), Triple("P2", "2", "")),
            rows.toSet())

        val raln = dir.resolve("s.raln").toString()
        val rvar = dir.resolve("s.rvar").toString()
        val called = dir.resolve("s.called.rvar").toString()
        val s = dir.resolve("s/s").toString()
        RepertoireAlign().parse(listOf("--parents", parents.toString(), mic.toString(), raln))
        RepertoireAssemble().parse(listOf(raln, rvar))
        RepertoireCallMutations().parse(listOf(rvar, called))
        RepertoireExport().parse(listOf(called, s))
        for (table in listOf("variants", "aa-variants", "aa-state-matrix"))
            assertEquals(Files.readAllLines(Path.of("$s.$table.tsv")), Files.readAllLines(Path.of("$a.$table.tsv")), table)
    }

    @Test
    fun rvarAndReportsTableCarryTheAssignedRunAndEveryStepReport(@TempDir dir: Path) {
        val (parents, mic) = inputs(dir)
        val known = Files.write(dir.resolve("known.tsv"), listOf("Sequence\tID", "$p1\tK1"))
        val a = dir.resolve("s").toString()
        val table = dir.resolve("t/reports.tsv")
        RepertoireAnalyze().parse(listOf("--parents", parents.toString(), "--known", known.toString(), "--rvar",
            "--reports-table", table.toString(), mic.toString(), a))
        assertEquals(2, Files.readAllLines(table).size)

        VariantFileReader(Path.of("$a.rvar")).use { r ->
            assertEquals(listOf(1, 1, 1, 1), RepertoireCommandDescriptor.all.map { r.footer.reports.reports(it).size })
            val assign = r.footer.reports.reports(RepertoireCommandDescriptor.AssignCmd).single()
            assertEquals(listOf(3L, 4L), listOf(assign.ntAssigned.reads, assign.ntUnassigned.reads))
        }
        val e = dir.resolve("e").toString()
        RepertoireExport().parse(listOf("$a.rvar", e))
        val assigned = Files.readAllLines(Path.of("$a.variants.tsv"))
        assertEquals(Files.readAllLines(Path.of("$e.variants.tsv")), assigned)
        assertEquals(1, assigned.count { "\tK1\t" in it })
    }

    @Test
    fun mixinWithoutStepPrefixIsRejected(@TempDir dir: Path) {
        val (parents, mic) = inputs(dir)
        assertThrows<ValidationException> {
            RepertoireAnalyze().parse(listOf("--parents", parents.toString(), "-Malign=x", mic.toString(),
                dir.resolve("s").toString()))
        }
    }
}
