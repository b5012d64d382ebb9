package com.fentatro.valrevo.alleles

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.basictypes.Clone
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneName
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import org.apache.commons.math3.stat.descriptive.SummaryStatistics
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.LongAdder

/** Report of the allele search. */
class FindAllelesReport {
    /** Collects the report while clones are scored against the alleles; safe for several threads. */
    class Builder {
        val overallAllelesStatistics = AllelesStatistics()

        private val scoreDeltas = SummaryStatistics()

        /** Adds how much a clone's best allele scores exceed its original best hits. */
        fun scoreDelta(delta: Float) = synchronized(scoreDeltas) { scoreDeltas.addValue(delta.toDouble()) }
    }

    /** Clone counts per gene and statistics per allele. */
    class AllelesStatistics {
        private val genes = ConcurrentHashMap<GeneName, LongAdder>()
        private val alleles = ConcurrentHashMap<GeneVariantName, AlleleStatistic>()

        /** Counts one more clone whose best allele is of gene [name]; returns the gene's counter. */
        fun geneStatistics(name: GeneName): LongAdder = genes.computeIfAbsent(name) { LongAdder() }.also { it.increment() }

        /** Statistics of allele [name], made on first use. */
        fun alleleStatistics(name: GeneVariantName): AlleleStatistic = alleles.computeIfAbsent(name) { AlleleStatistic() }
    }

    /** Counts of the clones whose best allele this is. */
    class AlleleStatistic {
        val total = LongAdder()
        val cdr3Covering = LongAdder()
        val matching = LongAdder()
        val fullTotal = LongAdder()
        val fullMatching = LongAdder()
        val negativeTotal = LongAdder()
        val negativeMatching = LongAdder()

        /** Complementary gene and CDR3 of each clone counted. */
        val hitsByGene: MutableSet<Pair<GeneVariantName, NucleotideSequence?>> = ConcurrentHashMap.newKeySet()

        val scoreStatistics = ScoreStatistics()

        /**
         * Whether a clone with the same CDR3 and one of the same genes was counted before, so the
         * clone is not an independent observation of the allele. [tagsInfo] is not read.
         */
        fun match(clone: Clone, tagsInfo: TagsInfo): Boolean {
            val cdr3 = clone.getFeatureSequence(GeneFeature.CDR3)
            val names = GeneType.entries.flatMap { type -> clone.getHits(type).map { it.gene.name } }.toSet()
            return hitsByGene.any { (gene, seq) -> seq == cdr3 && gene in names }
        }
    }

    /** Summary of allele scores. */
    class ScoreStatistics {
        private val statistics = SummaryStatistics()

        fun addValue(value: Float) = synchronized(statistics) { statistics.addValue(value.toDouble()) }
    }
}
