/*
 * Builds consensuses for a group of multi-column records, each record holding one sequence with
 * qualities per column. assemble first walks the columns and splits the record set: each current
 * subset is seeded with its most common sequence in the column, aligned through AAssembler
 * instances and divided into variants, each of which becomes a new candidate. Every final
 * candidate is then reassembled column by column from its own chosen sequences without new seeds,
 * optionally keeping alignments, and filtered by size, recursive share and maximum count.
 * sequenceCounts, filled once in the constructor, drives seed choice in selectBestRecord and in
 * the alternative-seed search of assembleRound.
 */
package com.fentatro.search;

import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.core.sequence.SequenceQuality;
import com.fentatro.mitool.consensus.AAssembler;
import com.fentatro.mitool.consensus.GConsensusAssemblerParameters;
import com.fentatro.util.BitArray;

import gnu.trove.iterator.TFloatIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class implementing A-assembler based algorithm for consensus
 * building for a single group of close sequences.
 */
public final class ConsensusAssembler {
    private final GConsensusAssemblerParameters parameters;
    private final List<NSequenceWithQuality[]> records;
    private final int recordCount;
    private final int columnCount;
    private final boolean collectAlignments;
    /**
     * sequenceCounts[column][record] is how many records carry exactly the same sequence as that
     * record in that column, the record itself included, so every entry is at least 1.
     */
    private final int[][] sequenceCounts;

    public ConsensusAssembler(GConsensusAssemblerParameters parameters, List<NSequenceWithQuality[]> records, boolean collectAlignments) {
        if (records.isEmpty()) {
            throw new IllegalArgumentException("Records are empty");
        }
        this.parameters = parameters;
        this.records = records;
        this.recordCount = records.size();
        // The column count comes from the first record; every other record needs at least that
        // many entries, or the indexing below throws ArrayIndexOutOfBoundsException.
        this.columnCount = records.get(0).length;
        this.collectAlignments = collectAlignments;
        this.sequenceCounts = new int[columnCount][recordCount];
        for (int i = 0; i < columnCount; i++) {
            SequenceCounter[] seqCounters = new SequenceCounter[recordCount];
            // Records with equal sequences in this column share one SequenceCounter, so after the
            // first pass each counter holds its group size and the second pass copies it to every
            // member. Example: sequences A, A, B give counts 2, 2, 1.
            HashMap<NucleotideSequence, SequenceCounter> map = new HashMap<>();
            for (int r = 0; r < records.size(); r++) {
                SequenceCounter sc = map.computeIfAbsent(records.get(r)[i].getSequence(), seq -> new SequenceCounter());
                seqCounters[r] = sc;
                sc.count++;
            }
            for (int r = 0; r < records.size(); r++) {
                sequenceCounts[i][r] = seqCounters[r].count;
            }
        }
    }

    public final List<Consensus2> assemble() {
        // The search starts from a single candidate that holds every record and no chosen
        // sequences.
        BitArray allRecords = new BitArray(recordCount);
        allRecords.setAll();
        List<Candidate> candidates = new ArrayList<>();
        candidates.add(new Candidate(allRecords, Collections.emptyList()));

        for (int column = 0; column < columnCount; column++) {
            List<Candidate> newCandidates = new ArrayList<>();
            for (Candidate candidate : candidates) {
                BitArray rSet = candidate.records;
                // Each candidate is split by seeding with the sequence of its best record in this
                // column; new seeds are allowed, so records that align to no seed can form further
                // variants. Every variant extends the candidate with its own mask and sequence, so
                // after the last column each candidate has one sequence per column.
                List<Consensus2.Variant2> variants = assembleColumn(
                        Collections.singletonList(records.get(selectBestRecord(rSet, column))[column].getSequence()),
                        rSet,
                        column,
                        true,
                        false
                );
                for (Consensus2.Variant2 variant : variants) {
                    List<NucleotideSequence> newSequences = new ArrayList<>(candidate.sequences);
                    newSequences.add(variant.sequence.getSequence());
                    newCandidates.add(new Candidate(variant.records, newSequences));
                }

            }
            candidates = newCandidates;
        }
        // Example: 100 records, minRecordsPerConsensus 3 and minRecordSharePerConsensus 0.05 give
        // max(1, max(3, 5)) = 5.
        int minRecords = Math.max(1, Math.max(parameters.minRecordsPerConsensus, (int) Math.ceil(parameters.minRecordSharePerConsensus * recordCount)));
        List<Consensus2> consensuses = new ArrayList<>();
        NEXT_CONSENSUS:
        for (Candidate candidate : candidates) {
            Consensus2.Variant2[] variants = new Consensus2.Variant2[columnCount];
            for (int column = 0; column < columnCount; column++) {
                // The second pass uses the candidate's own sequence as the sole seed and allows no
                // new seeds, the only mode in which collectAlignments may be true, so it yields at
                // most one variant.
                List<Consensus2.Variant2> assembly = assembleColumn(
                        Collections.singletonList(candidate.sequences.get(column)),
                        candidate.records,
                        column,
                        false,
                        collectAlignments
                );
                assert assembly.size() <= 1;
                // An empty result means no record of the candidate aligned acceptably in this
                // column, so the whole candidate is dropped.
                if (assembly.isEmpty())
                    continue NEXT_CONSENSUS;
                variants[column] = assembly.get(0);
            }
            Consensus2 consensus = new Consensus2(variants);
            if (consensus.recordMask.bitCount() >= minRecords) {
                consensuses.add(consensus);
            }
        }
        // Consensus2 orders by descending record count, so the loop below sees the largest
        // consensus first.
        consensuses.sort(Comparator.naturalOrder());

        int rRecords = recordCount;
        for (int i = 0; i < consensuses.size(); i++) {
            Consensus2 consensus = consensuses.get(i);
            int count = consensus.recordMask.bitCount();
            // Each consensus must cover at least minRecursiveRecordShare of the records left after
            // the larger ones; the first that fails and every one after it are cut. Example with
            // 100 records and share 0.2: counts 60, 25 and 2 keep the first two, since 60 >= 20
            // and 25 >= 8, but 2 < 15 * 0.2 = 3 cuts the third.
            if (count < rRecords * parameters.minRecursiveRecordShare) {
                consensuses = consensuses.subList(0, i);
                break;
            }
            rRecords -= count;
        }

        //Trim to the max number of consensuses
        if (parameters.maxConsensuses > 0 && consensuses.size() > parameters.maxConsensuses)
            consensuses = consensuses.subList(0, parameters.maxConsensuses);

        return consensuses;
    }

    /**
     * Select the best record to initialize the variant assembly
     * @param records bit set of the records for consensus assembling
     * @param column the column to select the record for
     * @return index of the selected record
     */
    private int selectBestRecord(BitArray records, int column) {
        int maxValue = -1;
        int maxIndex = -1;
        // maxCount starts at 0 and every count is at least 1, so the first record in the set is
        // taken unless a better one follows; -1 comes back only for an empty set.
        int maxCount = 0;
        for (int i = 0; i < recordCount; i++) {
            if (!records.get(i)) continue;
            int count = sequenceCounts[column][i];
            int qualityScore;
            {
                SequenceQuality quality = this.records.get(i)[column].getQuality();
                // Sum times minimum lets one weak position pull a record down: sum 300 with
                // minimum 10 scores 3000, beating sum 320 with minimum 5 at 1600.
                qualityScore = quality.sum() * quality.minValue();
            }
            // A larger shared count wins, quality breaks ties, and a full tie keeps the earlier
            // index.
            if (maxCount < count || (maxCount == count && maxValue < qualityScore)) {
                maxValue = qualityScore;
                maxCount = count;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Build consensus variants for a column
     * @param startingPoints initial sequences of the variants
     * @param records bit set of the records for consensus assembling
     * @param column the column to select the record for
     * @param allowNewAssemblies true = allow new variants seeded from unassigned records
     * @param collectAlignments true = collect alignments between the variants and the resulting consensus
     * @return list of variants, no more than the number of starting points if {@code allowNewAssemblies} false
     */
    private List<Consensus2.Variant2> assembleColumn(List<NucleotideSequence> startingPoints, BitArray records, int column, boolean allowNewAssemblies, boolean collectAlignments) {
        // Masks are compared as sets between rounds; the whole input set serves as the previous
        // partition for the first round.
        HashSet<BitArray> lastBitArrays = new HashSet<>();
        lastBitArrays.add(records);
        List<NucleotideSequence> startingPointsList = new ArrayList<>(startingPoints);
        int iteration = 0;
        boolean lastMasksEqualsPrev = false;
        List<Consensus2.Variant2> variants;
        while (true) {
            variants = assembleRound(
                    startingPointsList,
                    records,
                    column,
                    allowNewAssemblies,
                    collectAlignments
            );
            iteration++;

            // The check follows a round, so up to maxIterations + 1 rounds run; with maxIterations
            // 0 the first round's variants are returned as they are.
            if (iteration > parameters.maxIterations)
                return variants;

            Set<BitArray> lastPartedBitArrays = new HashSet<>();
            // The next round is reseeded with this round's consensus sequences, so seeds move
            // toward the records they attracted; seeds that gathered no record are gone, and an
            // added alternative seed stays.
            startingPointsList.clear();
            for (Consensus2.Variant2 variant : variants) {
                lastPartedBitArrays.add(variant.records);
                startingPointsList.add(variant.sequence.getSequence());
            }
            boolean masksEqualsPrev = lastPartedBitArrays.equals(lastBitArrays);
            // Stopping needs an unchanged set of masks in two consecutive comparisons, so one
            // partition must repeat over three rounds, counting the input set as round zero.
            if (lastMasksEqualsPrev && masksEqualsPrev)
                break;

            lastMasksEqualsPrev = masksEqualsPrev;
            // The cast holds because lastPartedBitArrays is always created as a HashSet.
            lastBitArrays = (HashSet<BitArray>) lastPartedBitArrays;
        }

        return variants;
    }

    private List<Consensus2.Variant2> assembleRound(List<NucleotideSequence> startingPoints, BitArray records, int column, boolean allowNewAssemblies, boolean collectAlignments) {
        // Alternative assemblers get no alignment list, so alignments can be collected only when
        // no new seed can be added.
        if (allowNewAssemblies && collectAlignments)
            throw new IllegalArgumentException("Unsupported combination of allowNewAssemblies and collectAlignments");

        // The lists are parallel: index j of each belongs to the assembler built from the j-th
        // starting point; an alternative assembler is appended only to the first two, which is
        // enough because alignments are never collected in that mode.
        List<AAssembler> aAssemblers = new ArrayList<>(startingPoints.size());
        List<BitArray> recordMcs = new ArrayList<>(startingPoints.size());
        List<List<Consensus2.Alignment>> recordAlignmentsList = collectAlignments ? new ArrayList<>(startingPoints.size()) : null;

        for (NucleotideSequence seq : startingPoints) {
            aAssemblers.add(AAssembler.create(parameters.aAssemblerParameters, seq));
            recordMcs.add(new BitArray(recordCount));
            if (recordAlignmentsList != null)
                recordAlignmentsList.add(new ArrayList<>());
        }

        TIntArrayList altSeedCandidates = new TIntArrayList();
        TFloatArrayList altSeedCandidatesScores = new TFloatArrayList();
        float maxAltSeedMaxPenalty = -1;
        for (int i = 0; i < recordCount; i++) {
            if (!records.get(i)) continue;

            // recordMaxPenalty ends as the smallest normalized penalty the record gets from any
            // assembler, acceptable or not.
            float recordMaxPenalty = Float.POSITIVE_INFINITY;
            NSequenceWithQuality record = this.records.get(i)[column];
            int bestIndex = -1;
            AAssembler.AlignmentResult ar = null;
            for (int j = 0; j < aAssemblers.size(); j++) {
                AAssembler assembler = aAssemblers.get(j);
                AAssembler.AlignmentResult currentAr = assembler.align(record);
                float p = currentAr.getNormalizedPenalty();
                recordMaxPenalty = Math.min(recordMaxPenalty, p);
                // Among acceptable alignments the highest rounded score wins, and the earlier
                // assembler keeps a tie.
                if (currentAr.isAcceptable() && (ar == null || ar.getRoundedScore() < currentAr.getRoundedScore())) {
                    ar = currentAr;
                    bestIndex = j;
                }
            }

            if (ar != null) {
                // Only the chosen assembler accumulates the record, so each record joins at most
                // one variant per round.
                ar.accumulate();
                recordMcs.get(bestIndex).set(i);
                if (recordAlignmentsList != null)
                    recordAlignmentsList.get(bestIndex).add(new Consensus2.Alignment(i, ar.query, ar.alignment));
            } else {
                // Records no assembler accepts are kept with their smallest penalty as possible
                // alternative seeds; the maximum is tracked only when new assemblies are allowed
                // and the record's lowest quality reaches minAltSeedQualityScore.
                altSeedCandidates.add(i);
                altSeedCandidatesScores.add(recordMaxPenalty);
                if (allowNewAssemblies && record.getQuality().minValue() >= parameters.minAltSeedQualityScore && maxAltSeedMaxPenalty < recordMaxPenalty)
                    maxAltSeedMaxPenalty = recordMaxPenalty;
            }

        }

        // maxAltSeedMaxPenalty keeps its -1 start unless some record qualified above, so this
        // block runs only when a new seed is allowed and a record qualified.
        if (maxAltSeedMaxPenalty >= 0) {
            // find best alternative seed
            float altSeedMaxPenaltyCutoff = Math.max((1 - parameters.altSeedPenaltyTolerance) * maxAltSeedMaxPenalty, parameters.minAltSeedNormalizedPenalty);
            int bestIndex = -1;
            int maxValue = -1;
            int maxCount = 0;
            TIntIterator scI = altSeedCandidates.iterator();
            TFloatIterator scpI = altSeedCandidatesScores.iterator();
            while (scI.hasNext()) {
                // Both lists were filled in step, so the two iterators stay paired; every
                // unassigned record over the cutoff competes here, whatever its quality.
                float altSeedRecordMaxPenalty = scpI.next();
                int i = scI.next();
                if (altSeedRecordMaxPenalty < altSeedMaxPenaltyCutoff)
                    continue;
                int count = sequenceCounts[column][i];
                int qualityScore;
                {
                    SequenceQuality quality = this.records.get(i)[column].getQuality();
                    qualityScore = quality.sum() * quality.minValue();
                }
                // Same rule as selectBestRecord: largest shared count first, then sum times
                // minimum quality.
                if (maxCount < count || (maxCount == count && maxValue < qualityScore)) {
                    maxValue = qualityScore;
                    maxCount = count;
                    bestIndex = i;
                }
            }
            // build and add alt consensus
            if (bestIndex != -1) {
                // The new assembler is seeded from the chosen record, quality included, and only
                // records left unassigned this round are tried against it, so each round adds at
                // most one alternative variant.
                AAssembler aAssembler = AAssembler.create(parameters.aAssemblerParameters, this.records.get(bestIndex)[column]);
                BitArray bitArray = new BitArray(recordCount);
                bitArray.set(bestIndex);
                aAssemblers.add(aAssembler);
                recordMcs.add(bitArray);
                scI = altSeedCandidates.iterator();
                while (scI.hasNext()) {
                    int index = scI.next();
                    if (index == bestIndex)
                        continue;
                    AAssembler.AlignmentResult ar = aAssembler.align(this.records.get(index)[column]);
                    if (ar.isAcceptable()) {
                        ar.accumulate();
                        bitArray.set(index);
                    }
                }
            }
        }


        List<Consensus2.Variant2> rs = new ArrayList<>(aAssemblers.size());
        // Assemblers that gathered no record produce no variant, so the result can be shorter than
        // the seed list; starting points come first, then the alternative.
        for (int j = 0; j < aAssemblers.size(); ++j)
            if (!recordMcs.get(j).isClean()) {
                RangedSequence rSeq = aAssemblers.get(j).buildConsensus();
                rs.add(new Consensus2.Variant2(rSeq.sequence, recordMcs.get(j), null, recordAlignmentsList != null ? recordAlignmentsList.get(j) : null));
            }

        return rs;
    }

    /**
     * A subset of records together with the sequence chosen for each column processed so far.
     */
    static final class Candidate {
        final BitArray records;
        final List<NucleotideSequence> sequences;

        public Candidate(BitArray records, List<NucleotideSequence> sequences) {
            this.records = records;
            this.sequences = sequences;
        }
    }

    /**
     * Mutable count shared by all records that carry one sequence in a column.
     */
    final class SequenceCounter {
        int count = 0;
    }
}
