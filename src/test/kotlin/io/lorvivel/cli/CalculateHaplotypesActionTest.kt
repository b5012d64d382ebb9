package io.lorvivel.cli

import com.fentatro.app.ValidationException
import io.lorvivel.cli.jcomander.ActionHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CalculateHaplotypesActionTest {
    // Two V genes with two alleles each (*02 differs from *01 by one substitution in FR1) and one J.
    private val library = """
        [{"taxonId": 9606, "speciesNames": ["hs"], "genes": [
          ${vAllele("IGHV1*01", V1, "")},
          ${vAllele("IGHV1*02", V1, "SG3T")},
          ${vAllele("IGHV2*01", V2, "")},
          ${vAllele("IGHV2*02", V2, "SA1C")},
          {"name": "IGHJ1*01", "geneType": "Joining", "chains": ["IGH"],
           "baseSequence": "GCTTTTGATATCTGGGGCCAAGGGACAATGGTC",
           "anchorPoints": {"JBegin": 0, "CDR3End": 9, "FR4End": 33}}
        ]}]
    """.trimIndent()

    private fun vAllele(name: String, base: String, mutations: String) = """
        {"name": "$name", "geneType": "Variable", "chains": ["IGH"], "baseSequence": "$base",
         "alleleInfo": {"mutations": "$mutations", "reliableRegions": "$FR",
           "baseAnchorPoints": {"FR1Begin": 0, "CDR1Begin": 9, "FR2Begin": 15, "CDR2Begin": 24,
                                "FR3Begin": 30, "CDR3Begin": 39, "VEnd": 45}}}
    """

    private fun evidence(vararg rows: String) =
        (listOf("taxonId\talleleName\talleleNameInSource\tsource\tdonor\treliableRegion\tethnicity") +
                rows.map { it.split(' ').let { (allele, donor, region) -> "9606\t$allele\t$allele\tS1\t$donor\t$region\teuropean" } })
            .joinToString("\n")

    @Test
    fun haplotypesFollowFromPerDonorEvidence(@TempDir dir: Path) {
        Files.writeString(dir.resolve("library.json"), library)
        Files.writeString(
            dir.resolve("evidence.tsv"), evidence(
                "IGHV1*01 d1 $FR", "IGHV1*02 d1 $FR", "IGHV2*01 d1 $FR",  // d1: V1 heterozygous, V2 homozygous
                "IGHV1*01 d2 $FR", "IGHV2*01 d2 $FR", "IGHV2*02 d2 $FR",  // d2: the other way round
                "IGHV1*02 d3 CDR1"  // CDR1 does not tell V1*01 from V1*02
            )
        )
        run(dir, "--per-donor-evidence", dir.resolve("evidence.tsv").toString())

        // an allele alone in its gene counts for both haplotypes of the donor; the ambiguous
        // d3 goes to the allele seen more often (V1*01 3 : V1*02 1), without ethnicity
        assertEquals(
            setOf(
                "9606\tIGHV1*01\tIGHV1\tS1\t$FR\teuropean\t3",
                "9606\tIGHV1*01\tIGHV1\tS1\t$FR\tunknown\t1",
                "9606\tIGHV1*02\tIGHV1\tS1\t$FR\teuropean\t1",
                "9606\tIGHV1*02\tIGHV1\tS1\t$FR\tunknown\t0",
                "9606\tIGHV2*01\tIGHV2\tS1\t$FR\teuropean\t3",
                "9606\tIGHV2*02\tIGHV2\tS1\t$FR\teuropean\t1"
            ),
            Files.readAllLines(dir.resolve("out.tsv")).drop(1).toSet()
        )
        assertEquals("taxonId\talleleName\tgeneName\tsource\treliableRegion\tethnicity\tcount", Files.readAllLines(dir.resolve("out.tsv"))[0])
    }

    @Test
    fun evidenceOfOneAlleleOverOtherReliableRegionsCountsTogether(@TempDir dir: Path) {
        Files.writeString(dir.resolve("library.json"), library)
        // FR1 alone tells V2*02 from V2*01 too: both donors are homozygous for V2*02
        Files.writeString(dir.resolve("evidence.tsv"), evidence("IGHV2*02 d1 $FR", "IGHV2*02 d2 FR1"))
        run(dir, "--per-donor-evidence", dir.resolve("evidence.tsv").toString())

        assertEquals(
            listOf("IGHV2*02\teuropean\t4"),
            Files.readAllLines(dir.resolve("out.tsv")).drop(1).map { it.split('\t').let { c -> "${c[1]}\t${c[5]}\t${c[6]}" } }
        )
    }

    @Test
    fun earlierHaplotypesMustNameSourcesOfTheEvidence(@TempDir dir: Path) {
        Files.writeString(dir.resolve("library.json"), library)
        Files.writeString(dir.resolve("evidence.tsv"), evidence("IGHV1*01 d1 $FR"))
        Files.writeString(
            dir.resolve("before.tsv"),
            "taxonId\talleleName\tsource\treliableRegion\tethnicity\tcount\n9606\tIGHV1*01\tS9\t$FR\tunknown\t2\n"
        )
        val e = assertThrows<ValidationException> {
            run(dir, "--per-donor-evidence", dir.resolve("evidence.tsv").toString(), "--haplotypes-before", dir.resolve("before.tsv").toString())
        }
        assertEquals("Haplotypes before contain sources absent in per donor evidence", e.message)
    }

    private fun run(dir: Path, vararg options: String) {
        val args = arrayOf("calculateHaplotypes", *options, dir.resolve("library.json").toString(), dir.resolve("out.tsv").toString())
        assertEquals(0, ActionHelper(listOf(CalculateHaplotypesAction())).run(*args))
    }

    private companion object {
        const val FR = "FR1,CDR1,FR2,CDR2,FR3"
        const val V1 = "CAGGTGCAGGGATACATGCACTGGATCAACACCTACTATGCGAGA"
        const val V2 = "GAAGTGCAAGGTTTCTGGGTCCGCAGTGGTCGATTCACCGCAAAA"
    }
}
