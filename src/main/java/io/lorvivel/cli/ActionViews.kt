package io.lorvivel.cli

import com.fentatro.search.AllelePerDonorEvidence
import com.fentatro.search.GeneLibrary
import com.fentatro.search.HaplotypesEvidence
import io.lorvivel.core.VDJCGene
import io.lorvivel.dto.VDJCLibraryData

// The names under which the actions reach the library and the evidence tables.

/** The library record. */
internal val GeneLibrary.data: VDJCLibraryData get() = libraryData

/** All genes of the library, aliases and alternatives included. */
internal val GeneLibrary.allGenes: Collection<VDJCGene> get() = allGenes()

/** Reads per-donor evidence tables. */
internal val AllelePerDonorEvidence.Loader.loader: AllelePerDonorEvidence.Loader get() = this

/** Reads haplotype tables. */
internal val HaplotypesEvidence.Loader.loader: HaplotypesEvidence.Loader get() = this
