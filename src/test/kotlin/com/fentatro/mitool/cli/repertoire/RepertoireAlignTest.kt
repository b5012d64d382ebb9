package com.fentatro.mitool.cli.repertoire

import com.fasterxml.jackson.databind.ObjectMapper
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.cli.Parse
import com.fentatro.mitool.repertoire.AlignFilterParams
import com.fentatro.mitool.repertoire.AlignParams
import com.fentatro.mitool.repertoire.align.FragmentAligner
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.search.ParentAligner
import com.fentatro.search.RalnReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random

class RepertoireAlignTest {
    private val random = Random(7)
    private fun randomSeq(length: Int) = String(CharArray(length) { "ACGT"[random.nextInt(4)] })
    private fun rc(seq: String) = NucleotideSequence(seq).reverseComplement.toString()

    private val p1 = randomSeq(100)
    private val p2 = randomSeq(100)


    @Test
    fun matesAreMergedOrTakenAloneAndCountedPerParent(@TempDir dir: Path) {
        val parents = Files.write(dir.resolve("parents.fasta"), listOf(">P1 first", p1, ">P2", p2))
        val mic = micOfPairs(dir, listOf(
            // mates overlapping by 40 letters
            p1.substring(0, 70) to rc(p1.substring(30)),
            // the same fragment read from the other strand
            rc(p1.substring(30)) to p1.substring(0, 70),
            // mates overlapping by 10 letters only (under minimalOverlap): joined on the parent
            p1.substring(0, 55) to rc(p1.substring(45)),
            // R1 covers the whole parent, R2 is not from it
            p2 to randomSeq(60),
            // off-target
            randomSeq(70) to randomSeq(70)
        ))
        val raln = dir.resolve("out.raln")
        val json = dir.resolve("report.json")
        RepertoireAlign().parse(listOf(
            "--parents", parents.toString(), "-O", "aligner.absoluteMinScore=150", "-j", json.toString(),
            mic.toString(), raln.toString()
        ))

        val report = ObjectMapper().readTree(json.toFile())
        assertEquals(5, report["totalReadsProcessed"].asInt())
        assertEquals(4, report["aligned"].asInt())
        assertEquals(2, report["mergedReferenceFree"].asInt())
        assertEquals(1, report["mergedParentAnchored"].asInt())
        assertEquals(1, report["singleMate"].asInt())
        assertEquals(1, report["reverseStrand"].asInt())
        assertEquals(1, report["notAligned"].asInt())
        assertEquals(1, report["notAlignedReasons"]["NoAlignment"].asInt())
        assertEquals(3, report["alignedByParent"]["P1"].asInt())
        assertEquals(1, report["alignedByParent"]["P2"].asInt())

        RalnReader(raln).use { reader ->
            assertEquals(listOf("P1", "P2"), reader.header.parents.map { it.id })
        }
    }

    @Test
    fun maxIndelsCapsTheIndelsOfTheAlignment() {
        val parent = Parent("P", NucleotideSequence(p1))
        val read = NSequenceWithQuality(p1.substring(0, 50) + p1.substring(53))
        fun align(maxIndels: Int): FragmentAligner.Result {
            val params = AlignParams()
            return FragmentAligner(ParentAligner(listOf(parent), params.aligner), params.merger,
                AlignFilterParams(maxIndels = maxIndels)).align(listOf(read))
        }
        val aligned = align(3)
        assertTrue(aligned is FragmentAligner.Result.Aligned)
        assertEquals(3, (aligned as FragmentAligner.Result.Aligned).alignment.hit.alignment.mutations.countOfIndels())
        assertEquals(FragmentAligner.NotAlignedReason.TooManyIndels, (align(2) as FragmentAligner.Result.NotAligned).reason)
    }
}

/** A .mic made by parse from (R1, R2) pairs, R1 and R2 being the Targets tags. */
internal fun micOfPairs(dir: Path, pairs: List<Pair<String, String>>): Path {
    fun fastq(name: String, reads: List<String>) = Files.write(dir.resolve(name),
        reads.withIndex().flatMap { (i, r) -> listOf("@r$i", r, "+", "I".repeat(r.length)) })
    val out = dir.resolve("in.mic")
    Parse.Cmd().parse(listOf(
        "--pattern", "^(R1:*)\\^(R2:*)", "--no-stdout-report",
        fastq("in_R1.fastq", pairs.map { it.first }).toString(),
        fastq("in_R2.fastq", pairs.map { it.second }).toString(), out.toString()
    ))
    return out
}
