package com.fentatro.mitool.cli.repertoire

import cc.redberry.pipe.util.toList
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.search.VariantFileReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RepertoireCallMutationsTest {
    @Test
    fun translatesVariantsIntoAaVariantsAndFlagsFrameShifts(@TempDir dir: Path) {
        val rvar = dir.resolve("a.rvar")
        RepertoireAssemble().parse(listOf(writeTestRaln(dir).toString(), rvar.toString()))
        val out = dir.resolve("b.rvar")
        RepertoireCallMutations().parse(listOf("-OframeShiftMode=TRIPLET", rvar.toString(), out.toString()))
        VariantFileReader(out).use { r ->
            val variants = r.variants().toList().associateBy { it.ntMutations.encode() }
            val aa = r.aaVariants().toList().associateBy { it.aaVariantKey }
            assertEquals(4, variants.size)
            // the off-frame deletion has no aa variant
            assertEquals(true, variants.getValue("DG3").frameShift)
            assertNull(variants.getValue("DG3").aaVariantKey)
            // every in-frame nt variant points at the aa variant of its translation
            assertEquals(mapOf("" to "", "SG3T" to "SA1S", "SC4T" to "SA1V"),
                variants.filterValues { !it.frameShift }
                    .mapValues { (_, v) -> aa.getValue(v.aaVariantKey!!).aaMutations.encode() })
            val rep = r.footer.reports.reports(RepertoireCommandDescriptor.CallMutationsCmd).single()
            assertEquals("4 1 3 3", listOf(rep.inputNtVariants, rep.frameShiftedVariants, rep.inFrameNtVariants, rep.aaVariants).joinToString(" "))
            // the assemble report is carried over
            assertEquals(1, r.footer.reports.reports(RepertoireCommandDescriptor.AssembleCmd).size)
        }
    }
}
