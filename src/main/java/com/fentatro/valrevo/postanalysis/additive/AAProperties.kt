package com.fentatro.valrevo.postanalysis.additive

import com.fentatro.core.sequence.AminoAcidSequence

/** Physico-chemical properties of amino-acid sequences. */
object AAProperties {
    enum class AAProperty {
        /** Mean Kyte-Doolittle hydropathy. */
        Hydrophobicity,
        /** Net charge at neutral pH: K, R +1; D, E -1. */
        Charge
    }

    private val kyteDoolittle = mapOf(
        'A' to 1.8, 'R' to -4.5, 'N' to -3.5, 'D' to -3.5, 'C' to 2.5, 'Q' to -3.5, 'E' to -3.5,
        'G' to -0.4, 'H' to -3.2, 'I' to 4.5, 'L' to 3.8, 'K' to -3.9, 'M' to 1.9, 'F' to 2.8,
        'P' to -1.6, 'S' to -0.8, 'T' to -0.7, 'W' to -0.9, 'Y' to -1.3, 'V' to 4.2
    )

    /** Letters without a value (stops, wildcards) add nothing; an empty sequence gives 0. */
    @JvmStatic
    fun computeProperty(property: AAProperty, sequence: AminoAcidSequence): Double {
        val letters = sequence.toString()
        return when (property) {
            AAProperty.Hydrophobicity ->
                if (letters.isEmpty()) 0.0 else letters.sumOf { kyteDoolittle[it] ?: 0.0 } / letters.length
            AAProperty.Charge -> letters.sumOf {
                when (it) {
                    'K', 'R' -> 1.0
                    'D', 'E' -> -1.0
                    else -> 0.0
                }
            }
        }
    }
}
