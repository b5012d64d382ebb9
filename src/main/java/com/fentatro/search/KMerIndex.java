/*
 * Indexes the k-mers of every read by position, so records can be ranked and placed against a
 * consensus. build encodes each k-mer as a 2k-bit integer and stores, per position and code,
 * packed longs holding the record id, the k-mer's end offset and the two lowest base qualities in
 * its window; it also sums per-record counts and qualities. findBestRecords scores k-mers by how
 * many active records share them, then picks the record best covered by the top k-mers.
 * findAllOverlappedPositions votes, for each record, on its offset relative to a center sequence
 * and summarizes the winner as a RegionScore. Both filter by the public activeRecords mask, which
 * callers replace between queries, and both find records only after build has run.
 */
package com.fentatro.search;

import com.fentatro.cli.AbstractPresetBundleRaw;
import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.core.sequence.SequenceQuality;
import com.fentatro.mitool.consensus.KMapParameters;
import com.fentatro.util.BitArray;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntLongHashMap;

import java.util.Comparator;
import java.util.List;

public final class KMerIndex {
    final KMapParameters params;
    final int recordCount;
    private final int positionCount;
    final NSequenceWithQuality[][] sequences;
    /**
     * Each entry is null (never seen), {-1} (a homopolymer marker), or a count followed by packed
     * records. Because build visits records in order, a record's entries are contiguous and record
     * ids increase along the array.
     */
    final long[][][] kMerRecords;  // Position - kmer - packed records (element 0 holds the count)
    /**
     * Number of stored, non-marker k-mers of each read.
     */
    final int[][] kMerCounts;  // Record(sequence) - position
    /**
     * Sum of the lowest window quality over each read's stored k-mers.
     */
    final long[][] qualitySums;  // Record(sequence) - position
    /**
     * Sum of the second-lowest window quality over each read's stored k-mers.
     */
    final long[][] qualityAlignSums;  // Record(sequence) - position
    /**
     * Codes that hold at least one record at each position, each listed once, so findBestRecords
     * can skip the 4^k slots that are empty.
     */
    final TIntArrayList[] kMerPositions;
    /**
     * Queries count only records set here. Callers assign the field directly, and sharing is by
     * reference.
     */
    public BitArray activeRecords;
    boolean built = false;

    public KMerIndex(KMapParameters params, NSequenceWithQuality[][] sequences) {
        this.params = params;
        this.sequences = sequences;
        this.recordCount = sequences.length;
        this.positionCount = sequences[0].length;
        // 4^k codes per position; for example, k = 5 gives 1024 slots at each position.
        int maxKMerCode = 1 << (params.k << 1);
        this.kMerRecords = new long[positionCount][maxKMerCode][];
        this.kMerCounts = new int[recordCount][positionCount];
        this.qualitySums = new long[recordCount][positionCount];
        this.qualityAlignSums = new long[recordCount][positionCount];
        this.kMerPositions = new TIntArrayList[positionCount];
        for (int i = 0; i < positionCount; i++)
            kMerPositions[i] = new TIntArrayList(maxKMerCode / 4);
        //Here we are creating elements which mark bad(frequent) kmers
        //All 4 homopolymers are markers
        for (int o = 0; o < positionCount; o++) {
            for (byte l = 0; l < 4; l++) {
                int off = params.k;
                int kMerCode = repeatCode(l, off);
                kMerRecords[o][kMerCode] = new long[]{-1};
            }
        }
        activeRecords = new BitArray(recordCount);
        activeRecords.setAll();
    }

    /**
     * Fills the index with k-mers of all records; does nothing if it is already filled.
     */
    final void build() {
        if (built)
            return;
        // Keeps the low 2k bits, since shift binds looser than subtraction: -1 >>> (32 - 2k). For
        // example, k = 5 gives 0x3FF.
        int mask = -1 >>> 32 - (params.k << 1);
        for (int r = 0; r < sequences.length; r++) {
            NSequenceWithQuality[] record = sequences[r];
            if (!assertionsOff && record.length != kMerRecords.length)
                throw new AssertionError();
            for (int pos = 0; pos < record.length; pos++) {
                if (record[pos] == null)
                    continue;
                NucleotideSequence seq = record[pos].getSequence();
                SequenceQuality quality = record[pos].getQuality();
                int kMer = 0;
                // The first k - 1 bases only prime the rolling code.
                int toSkip = params.k - 1;
                for (int i = 0; i < seq.size(); i++) {
                    kMer = kMer << 2 & mask;
                    byte code;
                    // A code of 4 or more is not one of the four bases. It resets the skip, so no
                    // emitted window contains it: the next k-mer ends k bases later.
                    if ((code = seq.codeAt(i)) < 4)
                        kMer |= code;
                    else
                        toSkip = params.k;
                    if (toSkip != 0) {
                        toSkip--;
                        continue;
                    }
                    // The window that just completed is [i - k + 1, i]; for example, k = 3 and i =
                    // 4 cover bases 2 to 4.
                    int qualities = minTwoQualities(quality, i - params.k + 1, i + 1);
                    byte min1 = (byte) qualities;
                    byte min2 = (byte) (qualities >>> 8);
                    // The stored offset is the k-mer's end index i, not its start.
                    long packed = packKMerRecord(r, i, min1, min2);
                    // Counts and sums include only stored k-mers, not homopolymer markers.
                    if (addKMerRecord(pos, kMer, packed)) {
                        kMerCounts[r][pos]++;
                        qualitySums[r][pos] += min1;
                        qualityAlignSums[r][pos] += min2;
                    }
                }
            }
        }
        built = true;
    }

    /**
     * Returns false for marker codes. Otherwise it appends and reports success.
     */
    private boolean addKMerRecord(int position, int kMerCode, long record) {
        if (isRemoved(kMerRecords[position][kMerCode]))
            return false;
        long[][] codes = kMerRecords[position];
        codes[kMerCode] = AbstractPresetBundleRaw.LongArrays.append(codes[kMerCode], record);
        // The count first reaches 1 here, so the code is registered for this position exactly
        // once.
        if (kMerRecords[position][kMerCode][0] == 1L)
            kMerPositions[position].add(kMerCode);
        return true;
    }

    /**
     * Collects, for every active record, the histogram of offsets between the center and the record at the given position.
     */
    final OffsetBucket[] findAllOverlappedPositions(int position, NucleotideSequence center) {
        OffsetBucket[] buckets = new OffsetBucket[recordCount];
        int kMerCount = 0;
        int kMer = 0;
        int mask = -1 >>> 32 - (params.k << 1);
        int toSkip = params.k - 1;
        // Uses the same rolling encoding and skip rule as build. kMerCount counts every complete
        // center k-mer, including ones absent from the index or marked.
        for (int i = 0; i < center.size(); i++) {
            kMer = kMer << 2 & mask;
            byte code;
            if ((code = center.codeAt(i)) < 4)
                kMer |= code;
            else
                toSkip = params.k;
            if (toSkip != 0) {
                toSkip--;
                continue;
            }
            kMerCount++;
            long[] records = kMerRecords[position][kMer];
            if (records == null || isRemoved(records))
                continue;
            for (int j = 1; j <= records[0]; j++) {
                int rid = unpackRecordId(records[j]);
                if (!activeRecords.get(rid))
                    continue;
                OffsetBucket bucket = buckets[rid];
                if (bucket == null)
                    buckets[rid] = bucket = new OffsetBucket(rid, position, center.size());
                // offset of the record relative to the center
                int offset = i - unpackOffset(records[j]);
                byte q = unpackQuality(records[j]);
                // Each matching occurrence adds its second-lowest quality (capped at 63), so a
                // k-mer repeated within a record votes more than once.
                bucket.offsetHistogram.adjustOrPutValue(offset, q, q);
            }
        }
        for (OffsetBucket bucket : buckets)
            if (bucket != null) {
                bucket.kMerCount = kMerCount;
                bucket.findBestRegion();
            }
        return buckets;
    }

    /**
     * For each position, ranks k-mers by a sum over the distinct active records holding them,
     * keeps the best coreSequenceKMers, and returns the record with the highest quality-weighted
     * coverage of those k-mers. A position stays null if no record scores above zero.
     */
    final RecordScore[] findBestRecords() {
        RecordScore[] ret = new RecordScore[positionCount];
        for (int pos = 0; pos < positionCount; pos++) {
            // The buffer is given coreSequenceKMers slots and is ordered by ScoredKMer score.
            BoundedSortedBuffer<ScoredKMer> topRecords = new BoundedSortedBuffer(new ScoredKMer[params.coreSequenceKMers]
                    , Comparator.naturalOrder());
            for (int kMerCode : this.kMerPositions[pos].toArray()) {
                int score = 0;
                long[] kr;
                if ((kr = this.kMerRecords[pos][kMerCode]) != null && !KMerIndex.isRemoved(kr)) {
                    long[] kmerRecords;
                    float avgScore = 0;
                    int maxQ = -1;
                    int maxR = -1;
                    if ((kmerRecords = kr) != null && kr[0] > 0) {
                        if (!assertionsOff && kmerRecords[0] < 1)
                            throw new AssertionError();
                        // A record's entries are contiguous, so a change of rid closes the
                        // previous record. Each active record adds
                        // expWeight(coreSequenceRecordScore + its best quality) once, however many
                        // times it holds the k-mer.
                        for (int i = 1; i <= kmerRecords[0]; i++) {
                            int rid = unpackRecordId(kmerRecords[i]);
                            if (activeRecords.get(rid)) {
                                if (rid != maxR) {
                                    if (maxR != -1) {
                                        avgScore += ScoreUtils.expWeight(this.params.coreSequenceRecordScore + maxQ);
                                    }
                                    maxQ = 0;
                                }
                                byte q = unpackQuality(kmerRecords[i]);
                                if (q > maxQ)
                                    maxQ = q;
                                maxR = rid;
                            }
                        }
                        // No active record holds this k-mer, so it is not ranked.
                        if (maxR == -1)
                            score = -1;
                        else {
                            avgScore += ScoreUtils.expWeight(this.params.coreSequenceRecordScore + maxQ);
                            score = ScoreUtils.roundScore(avgScore, avgScore);
                        }
                    } else score = 0;
                    if (score != -1) {
                        topRecords.add(new ScoredKMer(kMerCode, score));
                    }
                }
            }

            List<ScoredKMer> bestKMerCodes = topRecords.toList();
            if (!bestKMerCodes.isEmpty()) {
                // Each active record sums expWeight of every occurrence's quality over the top
                // k-mers, truncating to int at each step.
                int[] scores = new int[recordCount];
                for (ScoredKMer sc : bestKMerCodes) {
                    long[] kmerRecords = this.kMerRecords[pos][sc.kMerCode];
                    for (int i = 1; i <= kmerRecords[0]; i++) {
                        int rid = unpackRecordId(kmerRecords[i]);
                        if (activeRecords.get(rid))
                            scores[rid] = (int) (scores[rid] + ScoreUtils.expWeight(unpackQuality(kmerRecords[i])));
                    }
                }
                int maxScore = 0;
                int maxRecord = -1;
                // The strict comparison keeps the lowest record id on ties and requires a positive
                // score.
                for (int i = 0; i < scores.length; i++) {
                    if (maxScore < scores[i]) {
                        maxScore = scores[i];
                        maxRecord = i;
                    }
                }
                if (maxRecord != -1) {
                    if (!assertionsOff && !activeRecords.get(maxRecord))
                        throw new AssertionError();
                    ret[pos] = new RecordScore(maxRecord, maxScore);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the two lowest qualities of [start, end): the lowest in bits 0-7 and the second
     * lowest in bits 8-15. At least two values are read. For example, [30, 20, 25] gives 20 and
     * 25, that is (25 << 8) | 20; [20, 20] gives 20 twice.
     */
    public static int minTwoQualities(final SequenceQuality q, int start, int end) {
        byte min1, min2;
        if (q.value(start) > q.value(start + 1)) {
            min1 = q.value(start + 1);
            min2 = q.value(start);
        } else {
            min1 = q.value(start);
            min2 = q.value(start + 1);
        }
        for (int i = start + 2; i < end; i++) {
            byte qual = q.value(i);
            if (qual <= min1) {
                min2 = min1;
                min1 = qual;
            } else if (qual < min2)
                min2 = qual;
        }
        return ((min2 << 8) | min1);
    }

    /**
     * Layout: a 24-bit record id at bit 32, a 20-bit offset at bit 12, quality2 in bits 6-11 and
     * quality1 in bits 0-5. Qualities are capped at 63, so 70 is stored as 63.
     */
    static long packKMerRecord(int recordN, int offset, int quality1, int quality2) {
        if (!assertionsOff && (recordN < 0 || recordN > 0xffffff))
            throw new AssertionError();
        if (!assertionsOff && (offset < 0 || offset > 0xfffff))
            throw new AssertionError();
        quality1 = Math.min(((1 << 6) - 1), quality1);
        quality2 = Math.min(((1 << 6) - 1), quality2);
        return (((long) recordN) << 32) | (((long) offset) << 12) | (((long) quality2) << 6) | quality1;
    }

    static int unpackRecordId(long data) {
        return (int) ((data >>> 32) & 0xffffffL);
    }

    static int unpackOffset(long data) {
        return (int) ((data >>> 12) & 0xfffffL);
    }

    /**
     * Returns the second-lowest quality field (bits 6-11), not the lowest.
     */
    static byte unpackQuality(long data) {
        return (byte) ((data >>> 6) & ((1 << 6) - 1));
    }


    /**
     * Repeats a 2-bit base code; for example, code 2 repeated 3 times gives 0b101010 = 42.
     */
    private static int repeatCode(byte code, int repeats) {
        int kMerCode = 0;
        for (int i = 0; i < repeats; i++)
            kMerCode = (kMerCode << 2) | code;
        return kMerCode;
    }

    /**
     * A null entry counts as not removed.
     */
    static boolean isRemoved(long[] records) {
        return (records != null) && records[0] == -1;
    }

    /**
     * Sums one quality per k-mer over the part of the read that overlaps a center of the given
     * length, placed at offset. For example, offset -10, length 100, read 80 and k = 10 give from
     * 10 and to 80, so 61 windows are summed.
     */
    private long maxQualitySum(int recordId, int position, int offset, int length) {
        NSequenceWithQuality seq = sequences[recordId][position];
        int from = Math.max(0, -offset);
        int to = Math.min(length - offset, seq.size());
        long sum = 0L;
        for (; from < to - params.k + 1; from++) {
            int qualities = minTwoQualities(seq.getQuality(), from, from + params.k);
            // useQ1Score selects the second-lowest quality of each window; otherwise the lowest is
            // used.
            sum += params.useQ1Score ? (long) (qualities >>> 8) : qualities & 0xff;
        }
        return sum;
    }

    /**
     * Counts the same windows as maxQualitySum, clamped at zero when the overlap is shorter than
     * k.
     */
    private int regionKMerCount(int recordId, int position, int offset, int length) {
        NSequenceWithQuality seq = sequences[recordId][position];
        int from = Math.max(0, -offset);
        return Math.max(0, Math.min(length - offset, seq.size()) - from - params.k + 1);
    }

    /**
     * The explicit checks that throw AssertionError run only when assertions are enabled for this
     * class.
     */
    private static final boolean assertionsOff = !KMerIndex.class.desiredAssertionStatus();

    final class OffsetBucket {
        final int recordId;
        final int position;
        /**
         * Stays -1 until findAllOverlappedPositions sets the center's total k-mer count.
         */
        int kMerCount = -1;
        final TIntLongHashMap offsetHistogram = new TIntLongHashMap();
        int sequenceLength;
        RegionScore bestRegion;

        public OffsetBucket(int recordId, int position, int sequenceLength) {
            this.recordId = recordId;
            this.position = position;
            this.sequenceLength = sequenceLength;
        }

        /**
         * Picks the offset with the largest vote weight; the strict comparison keeps the first one
         * met in map iteration order.
         */
        void findBestRegion() {
            int bestOffset = Integer.MIN_VALUE;
            long bestValue = -1L;
            TIntLongIterator iterator = offsetHistogram.iterator();
            while (iterator.hasNext()) {
                iterator.advance();
                if (bestValue < iterator.value()) {
                    bestOffset = iterator.key();
                    bestValue = iterator.value();
                }
            }
            // With an empty histogram, bestRegion stays null, and alignToConsensus skips the
            // record.
            if (bestOffset == Integer.MIN_VALUE)
                return;
            // Sums votes within neighbourhoodSize of the best offset; for example, size 2 around
            // 25 adds offsets 23 to 27. Missing offsets add the map's no-entry value, which is
            // zero by default.
            long neighbourhoodSum = 0L;
            for (int o = bestOffset - params.neighbourhoodSize; o <= bestOffset + params.neighbourhoodSize; o++)
                neighbourhoodSum += offsetHistogram.get(o);
            // sumQ gets the best offset's votes, sumQA the neighbourhood sum, maxRSumQ the
            // attainable overlap quality, totalRQ and totalRKMers the record's whole-read totals,
            // regionKMers the overlap's k-mer count, and recordKMers the center's k-mer count.
            bestRegion = new RegionScore(bestOffset, bestValue, neighbourhoodSum,
                    maxQualitySum(recordId, position, bestOffset, sequenceLength),
                    qualityAlignSums[recordId][position], kMerCounts[recordId][position],
                    regionKMerCount(recordId, position, bestOffset, sequenceLength), kMerCount);
        }

        @Override
        public final String toString() {
            return "BO: " + bestRegion;
        }
    }

    static final class RegionScore {
        final int offset;
        private long sumQ;
        final long sumQA;
        private long maxRSumQ;
        private long totalRQ;
        private int totalRKMers;
        private int regionKMers;
        private int recordKMers;

        RegionScore(int offset, long sumQ, long sumQA, long maxRSumQ, long totalRQ, int totalRKMers, int regionKMers, int recordKMers) {
            this.offset = offset;
            this.sumQ = sumQ;
            this.sumQA = sumQA;
            this.maxRSumQ = maxRSumQ;
            this.totalRQ = totalRQ;
            this.totalRKMers = totalRKMers;
            this.regionKMers = regionKMers;
            this.recordKMers = recordKMers;
        }

        /**
         * Float division: a zero maxRSumQ gives infinity, or NaN when sumQA is also zero, and NaN
         * fails the share test in alignToConsensus.
         */
        final float getQualityShare() {
            return ((float) sumQA / maxRSumQ);
        }

        @Override
        public final String toString() {
            // CS is the overlap's k-mer count divided by the smaller of the record's stored count
            // and the center's count.
            return "QSS=" + getQualityShare() + ", CS=" + ((1.0f * regionKMers) / Math.min(totalRKMers, recordKMers)) +
                    ", off=" + offset + ", sumQ=" + sumQ + ", sumQA=" + sumQA + ", maxRSumQ=" + maxRSumQ +
                    ", totalRQ=" + totalRQ + ", totalRKMers=" + totalRKMers + ", regionKMers=" + regionKMers;
        }
    }

    static final class RecordScore {
        final int recordId;
        final int sumScore;

        public RecordScore(int recordId, int sumScore) {
            this.recordId = recordId;
            this.sumScore = sumScore;
        }

        @Override
        public final String toString() {
            return "recordId=" + recordId + ", sumScore=" + sumScore;
        }
    }

    /**
     * Orders by score in ascending order. It casts its argument, so it compares only with other
     * ScoredKMer instances.
     */
    static final class ScoredKMer implements Comparable {
        final int kMerCode;
        private int score;

        public ScoredKMer(int kMerCode, int score) {
            this.kMerCode = kMerCode;
            this.score = score;
        }

        @Override
        public final int compareTo(Object o) {
            return Integer.compare(this.score, ((ScoredKMer) o).score);
        }
    }
}
