package com.fentatro.search

import com.fentatro.core.alignment.kaligner2.KAlignerParameters2
import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import io.lorvivel.core.GeneType
import io.lorvivel.core.ReferencePoint
import io.lorvivel.core.VDJCGene

// Accessor forms in which the VDJC aligners call members of classes written elsewhere.

fun KAlignerParameters2.getAbsoluteMinScore(): Int = absoluteMinScore

fun KAlignerParameters2.setAbsoluteMinScore(score: Int) {
    absoluteMinScore = score
}

fun KAlignerParameters2.setRelativeMinScore(score: Float) {
    relativeMinScore = score
}

fun VDJCGene.getChains() = chains

fun ReferencePoint.getGeneType(): GeneType = geneType

/** A tuple of the same id and weight holding [elements]. */
fun NSQTuple.withElements(elements: Array<NSequenceWithQuality>) = withElements(*elements)

/** Adds the gene's sequence; a gene without one (it lacks a point of the aligned feature) is left out. */
fun <G : Any> GeneAligner<NucleotideSequence, G, *>.addGene(sequence: NucleotideSequence?, gene: G) {
    if (sequence != null) addGene(sequence, gene)
}

/** The aligner floated right for the second read (its start is where the read starts in the gene). */
fun <A : GeneAlignmentHit<NucleotideSequence, VDJCGene>> FloatingBoundaryAligner<A>.fixedRight(): GeneAligner<NucleotideSequence, VDJCGene, A> =
    rightRealigner

/** The aligner floated left for the first read. */
fun <A : GeneAlignmentHit<NucleotideSequence, VDJCGene>> FloatingBoundaryAligner<A>.fixedLeft(): GeneAligner<NucleotideSequence, VDJCGene, A> =
    leftRealigner
