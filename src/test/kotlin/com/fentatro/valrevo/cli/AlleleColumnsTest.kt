package com.fentatro.valrevo.cli

import com.fentatro.search.LibraryLoader
import com.fentatro.valrevo.alleles.AlleleSearchResult
import io.lorvivel.core.GeneVariantName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class AlleleColumnsTest {
    @Test
    fun deNovoAlleleShowsTheMetaOfItsLibraryRecord(@TempDir dir: Path) {
        val library = Files.writeString(dir.resolve("library.json"), """
            [{"taxonId": 9606, "genes": [{"name": "IGHV1*01-SG3T", "geneType": "Variable", "baseSequence": "ACGTACGT",
              "meta": {"alleleVariantOf": ["IGHV1*01"], "alleleMutations": ["SG3T"]}}]}]
        """)
        val gene = LibraryLoader.loadLibraries(library).single().genes.single()
        val result = AlleleSearchResult(gene, AlleleSearchResult.Status.DE_NOVO, true, GeneVariantName("IGHV1*01"), null)
        assertEquals("IGHV1*01", AlleleVariantOfColumn(result))
        assertEquals("SG3T", AlleleMutationsColumn(result))
    }
}
