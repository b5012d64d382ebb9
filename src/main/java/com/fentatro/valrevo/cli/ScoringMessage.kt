/*
 * Builds error text requiring identical scoring, naming the gene type by its letter.
 */
package com.fentatro.valrevo.cli

import io.lorvivel.core.GeneType

class ScoringMessage(private val geneType: GeneType) : Function0<String> {
    override fun invoke() = "Require the same ${geneType.letter} scoring for all input files"
}
