package com.fentatro.valrevo.clonegrouping

import io.lorvivel.core.Chains

/**
 * The kinds of cells by their receptor: each pairs one chain of VJ genes with one chain of VDJ
 * genes. [toString] gives the label used in parameters and reports.
 */
enum class CellType(private val label: String, val vjChain: Chains, val vdjChain: Chains) {
    TCRab("TCR-ab", Chains(setOf("TRA")), Chains(setOf("TRB"))),
    TCRgd("TCR-gd", Chains(setOf("TRG")), Chains(setOf("TRD"))),
    BCRkappa("BCR-kappa", Chains(setOf("IGK")), Chains(setOf("IGH"))),
    BCRlambda("BCR-lambda", Chains(setOf("IGL")), Chains(setOf("IGH")));

    override fun toString(): String = label

    companion object {
        /** A group is valid when one cell type holds every chain of it. */
        @JvmStatic
        fun isValid(chains: List<Chains>): Boolean =
            values().any { type -> chains.all { it == type.vjChain || it == type.vdjChain } }
    }
}
