/*
 * Extracts consensus sequences one at a time from a table of records, where each record holds an
 * optional read per position. The constructor fills in the discard thresholds and marks every
 * record active. nextConsensus then asks KMerIndex for the best-scoring seed record, grows a
 * consensus around it with alignToConsensus at the seed position, and repeats the search at every
 * other position using only the records that joined the seed group. Records used by a returned
 * consensus, or rejected along the way, are cleared from activeRecords, which the index shares by
 * reference, so each call sees a smaller pool. A null result ends the series, and an alignment
 * that yields nothing also makes every later call return null.
 */
package com.fentatro.search;

import com.fentatro.app.ValidationException;
import com.fentatro.core.Range;
import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.mitool.consensus.AAssembler;
import com.fentatro.mitool.consensus.KConsensusAssemblerParameters;
import com.fentatro.util.BitArray;

import java.util.Arrays;

public final class ConsensusBuilder {
    private final KConsensusAssemblerParameters params;
    /**
     * Indexed as [record][position]; a null entry means the record has no read at that position.
     * Every row is taken to be as long as row 0.
     */
    private final NSequenceWithQuality[][] sequences;
    private final int recordCount;
    private final int positionCount;
    private final KMerIndex kMers;

    /**
     * Records still eligible for a consensus. It is only ever narrowed, by and-ing it with
     * complements of used or rejected sets.
     */
    private final BitArray activeRecords;
    /**
     * Per-record weights, indexed like sequences and read only when
     * useWeightsForRecordsPerConsensus is set.
     */
    private final int[] recordWeights;

    /**
     * Number of consensuses returned so far. The value -1 is terminal: nextConsensus returns null
     * from then on.
     */
    private int consensusCount = 0;

    public ConsensusBuilder(KConsensusAssemblerParameters params, NSequenceWithQuality[][] sequences, int[] recordWeights) {
        this.recordWeights = recordWeights;
        // Thresholds for discarding records are derived from the assembler ones when not set
        if (params.minAlignmentScoreForDiscardRecord == 0 && params.maxNormalizedAlignmentPenaltyForDiscardRecord == 0)
            this.params = params
                    .withMinAlignmentScoreForDiscardRecord((int) (params.aAssemblerParameters.minAlignmentScore * 0.9))
                    .withMaxNormalizedAlignmentPenaltyForDiscardRecord(params.aAssemblerParameters.maxNormalizedAlignmentPenalty * 1.2f);
        else
            this.params = params;
        // Records that pass acceptance must also pass the discard test. For example, derived
        // defaults from minAlignmentScore 101 and penalty 0.1 give (int) 90.9 = 90 and 0.12, which
        // pass this check.
        ValidationException.Companion.require(
                this.params.minAlignmentScoreForDiscardRecord <= this.params.aAssemblerParameters.minAlignmentScore
                        && this.params.aAssemblerParameters.maxNormalizedAlignmentPenalty <= this.params.maxNormalizedAlignmentPenaltyForDiscardRecord,
                false,
                () -> "Parameters for discarding records (minAlignmentScoreForDiscardRecord and maxNormalizedAlignmentPenaltyForDiscardRecord) should be less strict then from aAssemblerParameters (minAlignmentScore, maxNormalizedAlignmentPenalty)");
        this.sequences = sequences;
        this.recordCount = sequences.length;
        // Reading row 0 needs at least one record; an empty array throws here.
        this.positionCount = sequences[0].length;
        this.activeRecords = new BitArray(recordCount);
        activeRecords.setAll();
        // The index starts with its own all-set mask until nextConsensus assigns this builder's
        // mask.
        this.kMers = new KMerIndex(params.kMapParameters, sequences);
    }

    /**
     * Marks the records with no read at this position, so they are not dropped from a group that
     * was seeded at another position.
     */
    private BitArray findMissingRecords(int position) {
        BitArray ret = new BitArray(recordCount);
        for (int r = 0; r < recordCount; r++)
            if (sequences[r][position] == null)
                ret.set(r);
        return ret;
    }

    /**
     * Removes the union of both sets from the pool and restarts the search by recursion. first is
     * modified in place. An empty union would leave the pool unchanged and let the recursion
     * repeat the same work, hence the assertion.
     */
    private Consensus2 excludeRecords(BitArray first, BitArray second) {
        //Check if we need union
        if (second != null)
            first.or(second);
        if (first.isClean())
            throw new AssertionError("Unexpected return value.");
        first.not();
        activeRecords.and(first);
        return nextConsensus();
    }

    public final Consensus2 nextConsensus() {
        BitArray tmp;
        int bc;

        // A maxConsensuses of zero or less means there is no limit. Each pass of the loop either
        // returns or removes records from the pool.
        while (consensusCount != -1 && (params.maxConsensuses <= 0 || consensusCount != params.maxConsensuses)) {
            //Check if we have enough records
            if ((bc = activeRecords.bitCount()) < params.minRecordsPerConsensus ||
                    bc < sequences.length * params.minRecordSharePerConsensus)
                return null;
            // Fills the index only on the first call.
            kMers.build();
            Consensus2.Variant2[] variants = new Consensus2.Variant2[positionCount];

            // Assigns the same BitArray, not a copy, so later and-ing of activeRecords here also
            // narrows what the index sees.
            kMers.activeRecords = activeRecords;
            KMerIndex.RecordScore[] bestRecords = kMers.findBestRecords();
            // Picks the position whose best record scored highest; the strict comparison keeps the
            // lowest position on ties.
            int maxPos = -1;
            int maxVal = -1;
            for (int pos = 0; pos < positionCount; pos++)
                if (bestRecords[pos] != null && maxVal < bestRecords[pos].sumScore) {
                    maxPos = pos;
                    maxVal = bestRecords[pos].sumScore;
                }
            // No position has any candidate record among the active ones.
            if (maxPos == -1)
                return null;
            Consensus2.Variant2 tmpVariant = alignToConsensus(maxPos, sequences[bestRecords[maxPos].recordId][maxPos]);
            // The seed aligned nothing at all, so the whole series stops.
            if (tmpVariant == null || tmpVariant.records.isClean()) {
                consensusCount = -1;
                return null;
            }
            // A later round lost every aligned record. Those records are dropped and the search
            // restarts; the set is non-empty after the check above, so the pool shrinks.
            if (tmpVariant.sequence == null) {
                tmp = tmpVariant.records;
                tmp.not();
                activeRecords.and(tmp);
                continue;
            }

            //We need to use this position
            variants[maxPos] = tmpVariant;
            // The group is made of the seed variant's records plus active records with no read at
            // maxPos.
            tmp = findMissingRecords(maxPos);
            tmp.and(activeRecords);
            BitArray allRecords = tmpVariant.getAllRecords();
            allRecords.or(tmp);
            // A copy is given to the index so activeRecords stays untouched. From here on,
            // alignToConsensus also sees only this group.
            kMers.activeRecords = allRecords.clone();
            KMerIndex.RecordScore[] bestRecords2 = kMers.findBestRecords();
            // Every other position must offer a candidate within the group; otherwise the group is
            // excluded and the search restarts.
            for (int pos = 0; pos < positionCount; pos++)
                if (bestRecords2[pos] == null && pos != maxPos)
                    return excludeRecords(variants[maxPos].getAllRecords(), null);

            for (int pos = 0; pos < positionCount; pos++) {
                if (pos == maxPos)
                    continue;
                // bestRecords2[pos] is non-null here, because the loop above returns whenever it
                // is null at a position other than maxPos.
                Consensus2.Variant2 variant = alignToConsensus(pos, sequences[bestRecords2[pos].recordId][pos]);
                if (variant == null || variant.records.isClean()) {
                    consensusCount = -1;
                    return null;
                }
                if (variant.sequence == null)
                    return excludeRecords(variants[maxPos].getAllRecords(), variant.getAllRecords());
                variants[pos] = variant;
            }
            Consensus2 ret = new Consensus2(maxPos, variants);

            //We need to exclude records we just used
            tmp = ret.recordMask.clone();
            tmp.or(ret.altMask);
            if (tmp.isClean())
                throw new AssertionError("Unexpected return value.");
            tmp.not();
            activeRecords.and(tmp);

            assert Arrays.stream(variants).allMatch(x -> x.sequence != null);
            int recordBC = 0;
            // Size is the sum of recordWeights over recordMask, or a plain count. For example,
            // three records weighted 2, 5 and 1 give 8.
            if (params.useWeightsForRecordsPerConsensus)
                for (int i = 0; i < sequences.length; i++){
                    if (ret.recordMask.get(i))
                        recordBC += recordWeights[i];
                } else
                recordBC  = ret.recordMask.bitCount();
            // The consensus is too small. Its records are already removed, so the loop tries the
            // remaining pool.
            if (recordBC < params.minRecordsPerConsensus ||
                    recordBC < sequences.length * params.minRecordSharePerConsensus)
                continue;
            consensusCount++;
            return ret;
        }

        return null;
    }

    /**
     * Refines a consensus at one position in rounds. Each round finds record offsets against the
     * current center through k-mers, band-aligns each plausible record, accumulates accepted ones
     * into a fresh AAssembler, and rebuilds the center from them. It stops when three rounds in a
     * row accept the same set, or after maxIterationsPerConsensus rounds. It returns null if the
     * first round accepts nothing or no round runs, and a Variant2 with a null sequence if a later
     * round accepts nothing.
     */
    private Consensus2.Variant2 alignToConsensus(int position, NSequenceWithQuality start) {
        BitArray curAlignedRecords = new BitArray(recordCount);
        BitArray prevAlignedRecords = null;
        // Records that miss the acceptance thresholds but pass the looser discard ones; they go
        // into the variant's second set without shaping the consensus.
        BitArray badAlignedRecords = new BitArray(recordCount);
        NucleotideSequence center = start.getSequence();
        boolean consensusFinished = false;
        Consensus2.Variant2 curConsensus = null;
        for (int K = 0; K < params.maxIterationsPerConsensus; K++) {
            KMerIndex.OffsetBucket[] offsetBuckets = kMers.findAllOverlappedPositions(position, center);

            curAlignedRecords.clearAll();
            badAlignedRecords.clearAll();
            // A new assembler is created each round, with the current center as its reference.
            AAssembler assembler = AAssembler.create(params.aAssemblerParameters, center);

            for (int recN = 0; recN < offsetBuckets.length; recN++) {
                KMerIndex.OffsetBucket p = offsetBuckets[recN];
                if (p == null) {
                    continue;
                }

                // The bucket array is indexed by record id.
                assert recN == p.recordId;

                KMerIndex.RegionScore skm = p.bestRegion;
                if (skm == null) {
                    continue;
                }

                // sumQA holds the neighbourhood histogram sum (see findBestRegion). The quality
                // share divides it by the quality sum the record could reach over its overlap with
                // the center.
                boolean success = skm.sumQA >= params.positiveMinIntersectionQuality
                        && skm.getQualityShare() >= params.positiveMinQualityShare;
                if (success) {
                    NSequenceWithQuality seq = sequences[recN][position];

                    // Center coordinate of the record's first base; a negative value means the
                    // record starts before the center.
                    int firstSeqPos = skm.offset;

                    int bandWidth = assembler.parameters.bandWidth;
                    AAssembler.AlignmentResult alignment;

                    // Banded alignment of the record against the current consensus center
                    {
                        Range rf = null, rs = null, r;
                        int btFrom1 = 0;
                        int btFrom2 = 0;
                        int btTo1 = 0;
                        int btTo2 = 0;

                        int offset = firstSeqPos;
                        int requiredWidth = bandWidth;

                        // Overlap length of the placed record and the center. For example, center
                        // 100, read 80 and offset 30 give min(110, 100) - 30 = 70, so rf is [30,
                        // 100) of the center and rs is [0, 70) of the read.
                        int lensum = Math.min(seq.size() + offset, assembler.reference.size()) - Math.max(offset, 0);
                        if (lensum <= 0) {
                            alignment = null;
                        } else {

                            rf = Range.createFromOffsetAndLength(Math.max(0, offset), lensum);
                            rs = Range.createFromOffsetAndLength(Math.max(0, -offset), lensum);

                            // Each range is widened by windows of about bandWidth around the start
                            // and end points of the diagonal, clipped to each sequence. Each
                            // window's length minus one is passed to the aligner as that side's
                            // extra band.
                            if ((r = Range.createFromAroundPoint(offset, -requiredWidth, requiredWidth + 1)
                                    .intersection(Range.naturalRange(assembler.reference.size()))) != null) {
                                btFrom1 = Math.max(0, r.length() - 1);
                                rf = rf.merge(r);
                            }

                            if ((r = Range.createFromAroundPoint(offset + seq.size(), -requiredWidth - 1, requiredWidth)
                                    .intersection(Range.naturalRange(assembler.reference.size()))) != null) {
                                btTo1 = Math.max(0, r.length() - 1);
                                rf = rf.merge(r);
                            }

                            if ((r = Range.createFromAroundPoint(-offset, -requiredWidth, requiredWidth + 1)
                                    .intersection(Range.naturalRange(seq.size()))) != null) {
                                btFrom2 = Math.max(0, r.length() - 1);
                                rs = rs.merge(r);
                            }

                            if ((r = Range.createFromAroundPoint(-offset + assembler.reference.size(), -requiredWidth - 1, requiredWidth)
                                    .intersection(Range.naturalRange(seq.size()))) != null) {
                                btTo2 = Math.max(0, r.length() - 1);
                                rs = rs.merge(r);
                            }

                            // The band width on each side is the largest of the window values and
                            // bandWidth, plus one.
                            Alignment a = Aligner.align(assembler.parameters.scoring, assembler.reference, seq.getSequence(),
                                    rf.getFrom(), rf.length(), rs.getFrom(), rs.length(),
                                    Math.max(Math.max(btFrom1, btTo1), requiredWidth) + 1,
                                    Math.max(Math.max(btFrom2, btTo2), requiredWidth) + 1,
                                    btFrom1, btTo1, btFrom2, btTo2, assembler.aligner);

                            alignment = assembler.new AlignmentResult(seq, a);
                        }
                    }

                    if (alignment != null) {
                        float penalty = alignment.getNormalizedPenalty();
                        int score = alignment.getRoundedScore();
                        boolean okPenalty = penalty <= params.aAssemblerParameters.maxNormalizedAlignmentPenalty;
                        boolean okScore = score >= params.aAssemblerParameters.minAlignmentScore;
                        boolean goodPenalty = penalty <= params.maxNormalizedAlignmentPenaltyForDiscardRecord;
                        boolean goodScore = params.minAlignmentScoreForDiscardRecord <= score;

                        // Only accepted records feed the consensus; near misses are just noted in
                        // badAlignedRecords.
                        if (okPenalty && okScore) {
                            alignment.accumulate();
                            curAlignedRecords.set(recN);
                        } else if (goodPenalty && goodScore) {
                            badAlignedRecords.set(recN);
                        }
                    }
                }
            }

            // No record was accepted in this round.
            if (curAlignedRecords.isClean()) {
                if (prevAlignedRecords != null)
                    return new Consensus2.Variant2(null, prevAlignedRecords, prevAlignedRecords.clone(), null);
                return null;
            } else {
                RangedSequence current = assembler.buildConsensus();
                curConsensus = new Consensus2.Variant2(
                        current.sequence, curAlignedRecords.clone(), badAlignedRecords.clone(), null);
                // Two consecutive equal comparisons mean convergence. Sets A, B, B, B set the flag
                // in round 3 and return in round 4; any change clears the flag.
                if (prevAlignedRecords != null && prevAlignedRecords.equals(curAlignedRecords))
                    if (consensusFinished)
                        return curConsensus;
                    else
                        consensusFinished = true;
                else
                    consensusFinished = false;
                prevAlignedRecords = curAlignedRecords.clone();
                // The next round aligns against the consensus just built.
                center = current.sequence.getSequence();
            }
        }

        // The round limit was reached, so the latest consensus is returned whether or not it
        // converged. It is null if no round ran.
        return curConsensus;
    }
}
