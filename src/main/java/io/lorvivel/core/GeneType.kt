package io.lorvivel.core

/** Segment type of a gene, with its one-letter code. */
enum class GeneType(val letter: Char) {
    Variable('V'),
    Diversity('D'),
    Joining('J'),
    Constant('C');

    companion object {
        /** Types of the genes that carry the V and J reference sequences. */
        @JvmField
        val VJ_REFERENCE = arrayOf(Variable, Joining)

        /** Types of the genes that carry the V, J and C reference sequences. */
        @JvmField
        val VJC_REFERENCE = arrayOf(Variable, Joining, Constant)

        /** Types of all genes: V, D, J and C. */
        @JvmField
        val VDJC_REFERENCE = arrayOf(Variable, Diversity, Joining, Constant)
    }
}
