package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import io.lorvivel.core.VDJCGene

/** A gene together with its alignment onto a read. */
class GeneAlignmentResult(private val al: Alignment<NucleotideSequence>, private val g: VDJCGene) :
    GeneAlignmentHit<NucleotideSequence, VDJCGene> {
    override fun getGene() = g

    override fun getAlignment() = al
}
