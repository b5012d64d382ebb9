/*
 * Builds consensus sequences one cluster at a time from records that each carry one sequence per
 * position, and removes the records each cluster used from the shared activeRecords set so the
 * next call works on what remains. Each buildNext call asks the k-mer selector for the best seed
 * record per position and assembles the highest-scoring position first as the anchor. It then
 * limits candidates to records tied to that anchor and assembles every other position from them.
 * alignRecord does the assembly: it maps active records onto the current consensus through shared
 * k-mers, scores their offsets in stats, and reassembles until the aligned set stops changing. A
 * failed alignment sets consensusCount to -1, after which every call returns null.
 */
package com.fentatro.qc;

import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.mitool.consensus.AAssembler;
import com.fentatro.mitool.consensus.KConsensusAssemblerParameters;
import com.fentatro.qc.ClusterResult.Step;
import com.fentatro.qc.KMerCoreSelector.BarcodeOption;
import com.fentatro.qc.KMerCoreSelector.RegionQualityStats;
import com.fentatro.util.BitArray;

import gnu.trove.iterator.TIntLongIterator;

import java.util.Arrays;

public final class ConsensusBuilder {
    private final KConsensusAssemblerParameters params;
    private final NSequenceWithQuality[][] records;
    private final int recordCount;
    private final int positionCount;
    private final KMerCoreSelector index;
    /**
     * Records still available for new clusters; it starts with every record set and only shrinks,
     * because every later update ANDs it with a mask.
     */
    public final BitArray activeRecords;
    /**
     * Counts the clusters returned so far; -1 is a terminal state, set when an alignment fails,
     * that stops every later buildNext call.
     */
    private int consensusCount = 0;

    public ConsensusBuilder(KConsensusAssemblerParameters kConsensusAssemblerParams, NSequenceWithQuality[][] allRecords) {
        this.params = kConsensusAssemblerParams;
        this.records = allRecords;
        this.recordCount = allRecords.length;
        // The position count comes from the first record, so an empty record array throws here,
        // and rows shorter than the first fail later on index access.
        this.positionCount = allRecords[0].length;
        this.activeRecords = new BitArray(recordCount);
        this.activeRecords.setAll();

        this.index = new KMerCoreSelector(params.kMapParameters, allRecords);
    }

    /**
     * Marks the records that have no sequence at the given position.
     */
    private BitArray nullRecordsAt(int position) {
        BitArray nulls = new BitArray(recordCount);
        for (int i = 0; i < recordCount; ++i)
            if (records[i][position] == null)
                nulls.set(i);
        return nulls;
    }

    /**
     * Removes the union of both sets from activeRecords and restarts cluster building; toAlgin is
     * modified in place, and an empty union throws because nothing would leave the active set.
     */
    private ClusterResult excludeAndBuild(BitArray toAlgin, BitArray irrelevant) {
        if (irrelevant != null)
            toAlgin.or(irrelevant);

        if (toAlgin.isClean())
            throw new AssertionError("Unexpected return value.");

        toAlgin.not();
        activeRecords.and(toAlgin);

        return buildNext();
    }

    /**
     * Returns the next cluster, or null when too few active records remain, when maxConsensuses
     * clusters have been returned (if it is positive), or after an alignment failure. Rejected
     * attempts shrink activeRecords and then loop or recurse, so each retry works on fewer
     * records.
     */
    public ClusterResult buildNext() {
        while (consensusCount != -1
                && (params.maxConsensuses <= 0 || consensusCount != params.maxConsensuses)) {
            int recordsLeft;
            // Both limits must hold: with 1000 records and a minimum share of 0.01, at least 10
            // active records are needed, as well as minRecordsPerConsensus.
            if ((recordsLeft = activeRecords.bitCount()) < params.minRecordsPerConsensus || recordsLeft < records.length * params.minRecordSharePerConsensus)
                return null;

            index.activate();

            Step[] stages = new Step[positionCount];

            // select best records for each position
            index.activeRecords = activeRecords;
            KMerCoreSelector._SelectedRecords[] scores = index.selectBestRecords();

            // initially find best record by coverage
            int bestRegion = -1, bestRegionCoverage = -1;
            // Picks the position whose seed has the highest sumScore; the strict comparison keeps
            // the lowest position on ties.
            for (int consensusRegion = 0; consensusRegion < positionCount; consensusRegion++) {
                if (scores[consensusRegion] != null && bestRegionCoverage < scores[consensusRegion].sumScore) {
                    bestRegion = consensusRegion;
                    bestRegionCoverage = scores[consensusRegion].sumScore;
                }
            }

            if (bestRegion == -1)
                return null;

            Step consensusInBestRegion;
            // Seeds the assembly with the chosen record's own sequence at that position; a null
            // step or an empty aligned set ends all building for this builder.
            if ((consensusInBestRegion = alignRecord(bestRegion, records[scores[bestRegion].recordId][bestRegion])) == null || consensusInBestRegion.aligned.isClean()) {
                consensusCount = -1;
                return null;
            }

            // A null consensus means a later refinement round aligned nothing, so the records from
            // the previous round are dropped and another anchor is tried.
            if (consensusInBestRegion.consensus == null) {
                // exclude these records from the active set and try again
                BitArray notAligned = consensusInBestRegion.aligned;
                notAligned.not();
                activeRecords.and(notAligned);
                continue;
            }

            stages[bestRegion] = consensusInBestRegion;

            // select best records to fill gaps
            BitArray keepCoveredOrNull = nullRecordsAt(bestRegion);
            // Candidates for the other positions are the records covered at the anchor plus active
            // records with no sequence there, since those could not have aligned to it.
            keepCoveredOrNull.and(activeRecords);
            BitArray covered = consensusInBestRegion.covered();
            covered.or(keepCoveredOrNull);
            // alignRecord reads index.activeRecords, so the alignments that follow are also
            // limited to this candidate set.
            index.activeRecords = covered.clone();
            KMerCoreSelector._SelectedRecords[] scores2 = index.selectBestRecords();

            // check that there is a best record for each other position
            for (int i = 0; i < positionCount; i++) {
                // If any other position has no seed among the candidates, this anchor is
                // abandoned: its covered records leave the active set and building restarts.
                if (scores2[i] == null &&
                        i != bestRegion)
                    return excludeAndBuild(stages[bestRegion].covered(), null);
            }

            for (int i = 0; i < positionCount; i++) {
                if (i == bestRegion)
                    continue;

                Step step2;
                // Each other position is seeded from its best candidate record; a failure here is
                // terminal, just as at the anchor.
                if ((step2 = alignRecord(i, records[scores2[i].recordId][i])) == null || step2.aligned.isClean()) {
                    consensusCount = -1;
                    return null;
                }

                // no consensus for this position -> exclude the records involved and start over
                if (step2.consensus == null)
                    return excludeAndBuild(stages[bestRegion].covered(), step2.covered());

                stages[i] = step2;
            }

            // all good -> return result

            ClusterResult result = new ClusterResult(bestRegion, stages);

            // Records the cluster aligned or rejected leave the active set even when the cluster
            // is then discarded as too small, so a discarded cluster's records are not tried
            // again.
            BitArray toExclude = result.aligned.clone();
            toExclude.or(result.rejected);
            if (toExclude.isClean())
                throw new AssertionError("Unexpected return value.");

            toExclude.not();
            activeRecords.and(toExclude);

            assert Arrays.stream(stages).allMatch(step -> step.consensus != null);

            int noRecords;
            // Undersized clusters are skipped rather than returned, and consensusCount counts only
            // the returned ones.
            if ((noRecords = result.aligned.bitCount()) < params.minRecordsPerConsensus ||
                    noRecords < records.length * params.minRecordSharePerConsensus)
                continue;

            ++consensusCount;
            return result;
        }

        return null;
    }

    /**
     * Refines a consensus for one position, starting from origin. Returns null if the first round
     * aligns nothing or if the iteration limit is zero or less. Returns a step with a null
     * consensus if a later round aligns nothing. Otherwise returns the last assembled step once
     * the aligned set has been identical for three consecutive rounds, or when
     * maxIterationsPerConsensus rounds have run.
     */
    private Step alignRecord(int position, NSequenceWithQuality origin) {
        NSequenceWithQuality consensus = origin;
        BitArray overlapping = new BitArray(recordCount);
        BitArray aligned = null;
        BitArray rejected = new BitArray(recordCount);

        boolean noChangesDetected = false;
        Step result = null;
        int it = 0;
        for (; it < params.maxIterationsPerConsensus; ++it) {
            // find offsets of active records sharing k-mers with the consensus
            NucleotideSequence sequence = consensus.getSequence();
            BarcodeOption[] barcodeOptions = new BarcodeOption[index.recordCount];
            int kmerCount = 0;
            int kmer = 0;
            // Keeps the low 2k bits, two per nucleotide; for example, k = 8 gives -1 >>> 16, a
            // 16-bit mask.
            int kmerMask = -1 >>> 32 - (index.parameters.k << 1);
            // number of nucleotides still missing for a complete k-mer
            int skip = index.parameters.k - 1;
            for (int pos = 0; pos < sequence.size(); pos++) {
                kmer = kmer << 2 & kmerMask;
                byte code;
                // Codes below 4 are packed as two bits; any other code restarts the skip count so
                // that no counted k-mer spans it. For example, with k = 3 and such a code at 5,
                // positions 5 to 7 are skipped and the first k-mer ends at 8.
                if ((code = sequence.codeAt(pos)) < 4)
                    kmer |= code;
                else
                    skip = index.parameters.k;

                if (skip != 0) {
                    skip--;
                    continue;
                }

                // Every complete k-mer is counted, including those without usable hits, and stats
                // stores this total on every option.
                kmerCount++;
                long[] hits = index.kmerIndex[position][kmer];
                if (hits == null || KMerCoreSelector.isSaturated(hits))
                    continue;

                // hits[0] holds the number of stored entries
                for (int h = 1; h <= hits[0]; h++) {
                    long hit = hits[h];
                    int recordId = KMerCoreSelector.recordIdOf(hit);
                    if (!index.activeRecords.get(recordId))
                        continue;

                    BarcodeOption option;
                    if ((option = barcodeOptions[recordId]) == null)
                        barcodeOptions[recordId] = option = index.new BarcodeOption(recordId, position, sequence.size());

                    // Each shared k-mer votes for an offset between the consensus and the record,
                    // weighted by the hit's quality; adjustOrPutValue adds to an existing total or
                    // starts a new one.
                    int offset = pos - KMerCoreSelector.positionOf(hit);
                    int quality = KMerCoreSelector.qualityOf(hit);
                    option.kmerPositionMap.adjustOrPutValue(offset, quality, quality);
                }
            }

            // find best option for each record
            stats(barcodeOptions, kmerCount);

            // realign overlapping sequences mapped to the consensus
            overlapping.clearAll();
            rejected.clearAll();

            // A fresh assembler on the current consensus is used each round, so only the records
            // aligned in this round shape the new consensus.
            AAssembler aAssembler = new AAssembler(params.aAssemblerParameters, consensus);
            for (int recordId = 0; recordId < barcodeOptions.length; ++recordId) {
                BarcodeOption barcodeOption;
                if ((barcodeOption = barcodeOptions[recordId]) == null)
                    continue;

                assert recordId == barcodeOption.recordId;

                RegionQualityStats regionStats;
                if ((regionStats = barcodeOption.stats) == null)
                    continue;

                // positive is tested first, so a record that meets both sets of thresholds is
                // aligned; records that meet neither are ignored for this round.
                if (positive(regionStats)) {
                    // align the record to the consensus at the estimated offset
                    NSequenceWithQuality recordAtPosition = records[recordId][position];

                    // A record that the assembler refuses at the estimated offset is marked
                    // rejected instead of overlapping.
                    if (aAssembler.pushAlignedToConsensus(recordAtPosition, regionStats.offset))
                        overlapping.set(recordId);
                    else
                        rejected.set(recordId);

                } else if (negative(regionStats))
                    rejected.set(recordId);
            }

            // no overlapping sequences found
            if (overlapping.isClean()) {
                // If nothing aligns in the first round, the seed has no support. In a later round,
                // the previous round's aligned set is passed in both set positions with no
                // consensus, and buildNext then drops those records.
                if (aligned == null)
                    return null;

                return new Step(null, aligned, aligned.clone(), null);
            }

            AssemblyResult assemblyResult = aAssembler.assemble();
            result = new Step(assemblyResult.consensus,
                    overlapping.clone(), rejected.clone(),
                    null);

            // no changes from previous state
            if (aligned != null && aligned.equals(overlapping)) {
                // second time without changes -> return result
                if (noChangesDetected)
                    return result;

                noChangesDetected = true;
            } else
                noChangesDetected = false;

            // The next round maps records against the newly assembled consensus.
            aligned = overlapping.clone();
            consensus = assemblyResult.consensus;
        }

        return result;
    }

    private boolean positive(RegionQualityStats regionStats) {
        return regionStats != null &&
                regionStats.sumQA >= params.positiveMinIntersectionQuality &&
                regionStats.qualityScoreRatio() >= params.positiveMinQualityShare;
    }

    /**
     * Compares in the same direction as positive but against the negative thresholds; because the
     * share test is negated, a NaN ratio also passes.
     */
    private boolean negative(RegionQualityStats regionStats) {
        return regionStats != null &&
                regionStats.sumQA >= params.negativeMaxIntersectionQuality &&
                !(regionStats.qualityScoreRatio() < params.negativeMaxQualityShare);
    }

    /**
     * For each record with k-mer votes, takes the offset with the largest quality total (on ties,
     * the first one in the map's iteration order) and builds quality statistics around it.
     */
    private void stats(BarcodeOption[] barcodeOptions, int kmerCount) {
        for (BarcodeOption barcodeOption : barcodeOptions) {
            if (barcodeOption == null)
                continue;

            barcodeOption.kmerCount = kmerCount;

            // find best offset for this sequence
            int bestEstimatedStart = Integer.MIN_VALUE;
            long bestQuality = -1;
            TIntLongIterator it = barcodeOption.kmerPositionMap.iterator();
            while (it.hasNext()) {
                it.advance();
                if (bestQuality < it.value()) {
                    bestEstimatedStart = it.key();
                    bestQuality = it.value();
                }
            }

            if (bestEstimatedStart == Integer.MIN_VALUE)
                continue;

            long sum = 0;
            // Sums the votes over offsets within neighbourhoodSize of the best one; for example,
            // best offset 5 and neighbourhood 2 sum offsets 3 through 7.
            for (int start = bestEstimatedStart - index.parameters.neighbourhoodSize;
                 start <= bestEstimatedStart + index.parameters.neighbourhoodSize; ++start)
                sum += barcodeOption.kmerPositionMap.get(start);

            barcodeOption.stats = new RegionQualityStats(
                    bestEstimatedStart, // estimated position
                    bestQuality,
                    sum, // sum over the neighbourhood of the estimated position
                    index.computeMaxRegionSum(barcodeOption.recordId, barcodeOption.position, bestEstimatedStart, barcodeOption.sequenceLength),
                    index.regionQualitySumsAdjusted[barcodeOption.recordId][barcodeOption.position],
                    index.regionIds[barcodeOption.recordId][barcodeOption.position],
                    index.computeRegionKMers(barcodeOption.recordId, barcodeOption.position, bestEstimatedStart, barcodeOption.sequenceLength),
                    barcodeOption.kmerCount); // number of k-mers in the consensus
        }
    }
}
