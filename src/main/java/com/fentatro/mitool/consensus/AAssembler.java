/*
 * Builds a consensus sequence from a reference and reads aligned to it, and decides which reads
 * are good enough to join it. A caller globally aligns a read with align, checks isAcceptable and
 * calls accumulate. Accepted reads are split into one packed long state per reference position,
 * plus states for read letters hanging off either end. The states hold a record id, a code for the
 * read slice, and qualities. buildConsensus then splits positions where inserted letters were seen
 * into several columns and votes per column by summed quality weight. It also extends or trims the
 * ends where enough quality supports them.
 */
package com.fentatro.mitool.consensus;

import com.fentatro.cli.AbstractPresetBundleRaw;
import com.fentatro.core.Range;
import com.fentatro.core.alignment.LinearGapAlignmentScoring;
import com.fentatro.core.mutations.Mutations;
import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.core.sequence.SequenceQuality;
import com.fentatro.search.Alignment;
import com.fentatro.search.AlignmentUtils;
import com.fentatro.search.Aligner;
import com.fentatro.search.GlobalAligner;
import com.fentatro.search.MathUtils;
import com.fentatro.search.MutationsBuilder;
import com.fentatro.search.RangedSequence;
import com.fentatro.search.SequenceBuilder2;
import com.fentatro.search.StringUtils;
import com.fentatro.search.RecordCollection.IntBufferCache;

import gnu.trove.iterator.TIntFloatIterator;
import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Not thread-safe: align, accumulate and buildConsensus all read or write the shared state arrays,
 * the local sequence table and the alignment buffers.
 */
public final class AAssembler {
    public final AAssemblerParameters parameters;
    public final NucleotideSequence reference;

    // State
    private ArrayList<NucleotideSequence> localSequences = null;
    /**
     * Reverse lookup for localSequences, used to deduplicate slices; its no-entry value is -1.
     */
    private TObjectIntHashMap<NucleotideSequence> localIndices = null;
    /**
     * Id of the next registered alignment. The reference's self-alignment takes id 0, so reads
     * start at 1; the id fills the upper 32 bits of every state.
     */
    private int recordCounter;
    /**
     * One array per reference position. Entry 0 holds the number of stored states, which sit at
     * indices 1 through that count. Each array starts with START_SLOTS_COUNT zeros, so its count
     * is 0.
     */
    private long[][] positionStates;
    /**
     * Slot p holds states for position -1-p, so slot 0 is the letter just before the reference
     * start. Right slots work the same way, with slot 0 at reference.size().
     */
    private long[][] leftStates;
    private long[][] rightStates;
    /**
     * Scratch buffers handed to the banded aligner, so repeated align calls can reuse them.
     */
    public final IntBufferCache aligner = new IntBufferCache();

    // Expand cache
    private TLongObjectHashMap<int[]> alignmentCache = null;

    // Static cache
    private static final ArrayList<NucleotideSequence> BASIC_SEQUENCES;
    /**
     * Maps each basic sequence to its code; returns -1 for sequences outside the table, which
     * codeOf passes on.
     */
    private static final TObjectIntHashMap<NucleotideSequence> SEQUENCE_INDICES;
    /**
     * Key is (fromCode << 32) | toCode. The value gives, for each letter of the "from" sequence,
     * the code of the slice of the "to" sequence aligned to it.
     */
    private static final TLongObjectHashMap<int[]> PAIR_ALIGNMENTS;
    /**
     * Number of fixed codes (5 + 1 + 16 = 22); codes from here upward index localSequences.
     */
    private static final int BASIC_COUNT;

    static {
        // Code layout: 0 to 4 are the one-letter sequences with those letter codes, 5 is the empty
        // sequence, and 6 to 21 are all two-letter sequences over letters 0 to 3.
        BASIC_SEQUENCES = new ArrayList<>();
        SEQUENCE_INDICES = new TObjectIntHashMap<>(10, 0.5f, -1);

        // Here each sequence's code equals its letter code, which codeOf relies on when it returns
        // codeAt directly.
        for (byte x = 0; x <= 4; x++) {
            NucleotideSequence s = new NucleotideSequence(new byte[]{x});
            BASIC_SEQUENCES.add(s);
            SEQUENCE_INDICES.put(s, x);
        }

        BASIC_SEQUENCES.add(NucleotideSequence.EMPTY);
        SEQUENCE_INDICES.put(NucleotideSequence.EMPTY, 5);

        // Two-letter codes are assigned in order, so x=0,y=0 gets 6 and x=3,y=3 gets 21.
        for (byte x = 0; x < 4; x++)
            for (byte y = 0; y < 4; y++) {
                NucleotideSequence s = new NucleotideSequence(new byte[]{x, y});
                SEQUENCE_INDICES.put(s, BASIC_SEQUENCES.size());
                BASIC_SEQUENCES.add(s);
            }

        BASIC_COUNT = BASIC_SEQUENCES.size();

        // Precomputes transitions between every pair of the 22 basic sequences (484 entries) with
        // BLAST-like nucleotide scoring. All slices of these sequences are themselves basic, so
        // the static codeOf is enough.
        LinearGapAlignmentScoring<NucleotideSequence> scoring = LinearGapAlignmentScoring.getNucleotideBLASTScoring();
        PAIR_ALIGNMENTS = new TLongObjectHashMap<>();

        for (int i = 0; i < BASIC_SEQUENCES.size(); i++)
            for (int j = 0; j < BASIC_SEQUENCES.size(); j++)
                PAIR_ALIGNMENTS.put(((long) i << 32) | j, computeTransitions(i, j, scoring,
                        AAssembler::codeOf, BASIC_SEQUENCES::get));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Factory
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static AAssembler create(AAssemblerParameters parameters, NSequenceWithQuality reference) {
        return new AAssembler(parameters, reference);
    }

    public static AAssembler create(AAssemblerParameters parameters, NucleotideSequence reference) {
        // A plain reference is given quality 0 at every position.
        return new AAssembler(parameters, new NSequenceWithQuality(reference, (byte) 0));
    }

    private AAssembler(AAssemblerParameters parameters, NSequenceWithQuality reference) {
        this.parameters = parameters;
        this.reference = reference.getSequence();
        // The center array has one entry per reference position, while the end arrays start empty
        // and grow as reads overhang.
        this.positionStates = new long[reference.size()][START_SLOTS_COUNT];
        this.leftStates = new long[0][];
        this.rightStates = new long[0][];

        SequenceQuality quality = reference.getQuality();

        // the reference is registered as an alignment to itself

        Alignment<NucleotideSequence> selfAlignment = new Alignment<>(this.reference,
                Mutations.EMPTY_NUCLEOTIDE_MUTATIONS, 0.0f);

        // Registering the reference as record 0 gives every reference position its own letter as
        // one vote. This is also why no position array stays empty.
        registerAlignment(
                new NSequenceWithQuality(this.reference, quality),
                selfAlignment);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Global alignment kernel
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final AlignmentResult align(NSequenceWithQuality query) {
        // Trimming the reference region assumes partial coverage, which this whole-reference
        // global mode does not produce.
        if (parameters.trimReferenceRegion)
            throw new IllegalStateException("Global alignment mode is not compatible with " +
                    "parameters.trimReferenceRegion=true.");

        MutationsBuilder<NucleotideSequence> mutationsBuilder = new MutationsBuilder<>(NucleotideSequence.ALPHABET);
        // Banded global alignment of the query against the whole reference, writing mutations into
        // the builder.
        float score = Aligner.alignBanded(parameters.scoring,
                reference, (NucleotideSequence) query.getSequence(),
                0, reference.size(),
                0, query.size(),
                parameters.bandWidth,
                mutationsBuilder, aligner);

        Alignment<NucleotideSequence> alignment = new Alignment<>(reference, mutationsBuilder.build(), score);
        return new AlignmentResult(query, alignment);
    }

    /**
     * Turns one alignment into states. Each reference position inside the aligned range gets the
     * query slice aligned to it, which may be empty or longer than one letter. Query letters after
     * the aligned end go to right slots starting at reference.size(). Letters before the aligned
     * start go to negative positions; with query start 3, letters 0, 1 and 2 land at -3, -2 and
     * -1.
     */
    private void registerAlignment(NSequenceWithQuality query, Alignment<NucleotideSequence> alignment) {
        int recordId = recordCounter++;
        Range reference = alignment.sequence1Range;
        Range query_ = alignment.sequence2Range;

        // Precondition: the alignment reaches the end of either the query or the reference, and
        // starts at the beginning of one of them, so tails only overhang the reference ends.
        assert query_.getTo() == query.size() || reference.getTo() == this.reference.size();
        assert query_.getFrom() == 0 || reference.getFrom() == 0;

        // on-overlap positions

        for (int i = reference.getFrom(); i < reference.getTo(); i++) {
            Range rr;
            // Positions whose single letter cannot be mapped into the query are skipped, so that
            // record has no state there.
            if ((rr = alignment.convertToSeq2Range(Range.createFromOffsetAndLength(i, 1))) == null)
                continue;
            registerPosition(recordId, i, query, rr);
        }

        // right tail

        for (int i = query.size() - query_.getTo() - 1; i >= 0; i--)
            registerPosition(recordId, this.reference.size() + i, query,
                    Range.createFromOffsetAndLength(query_.getTo() + i, 1));

        // left tail

        for (int i = query_.getFrom() - 1; i >= 0; i--)
            registerPosition(recordId, -i - 1, query,
                    Range.createFromOffsetAndLength(query_.getFrom() - 1 - i, 1));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Register position state
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void registerPosition(int recordId, int position,
                                  NSequenceWithQuality query, Range range) {

        // for an empty range, quality is taken from the adjacent symbols
        Range qualityRange = range;
        // An empty slice (a deletion) has no quality of its own, so the neighbouring letters on
        // each side are used, clipped to the query bounds.
        if (range.isEmpty())
            qualityRange = range.expand(1).intersection(Range.naturalRange(query.size()));

        // Holds as long as the query has at least one letter next to the empty range.
        assert qualityRange != null;

        NucleotideSequence vSeq = query.getSequence();

        // sequence code
        int code = encodeSequence(vSeq, range);

        // whether this is an edge slice
        boolean isEdge = false;

        // minimal quality
        int minQ = query.getQuality().minValue(qualityRange.getFrom(), qualityRange.getTo());

        // mean quality
        int meanQ = query.getQuality().meanValue(qualityRange.getFrom(), qualityRange.getTo());

        // state
        long state = packState(recordId, code, isEdge, minQ, meanQ);

        // The edge flag is always packed as false here.
        addState(position, state);
    }

    private void addState(int position, long state) {
        // Routes the state by position: inside the reference, before it (negative) or past its
        // end.
        if (position >= 0 && position < reference.size())
            positionStates[position] = AbstractPresetBundleRaw.LongArrays.append(positionStates[position], state);
        else if (position < 0) {
            // Maps -1 to slot 0, -2 to slot 1, and so on.
            int p = -1 - position;
            leftStates = ensureCapacity(leftStates, p + 1);
            leftStates[p] = AbstractPresetBundleRaw.LongArrays.append(leftStates[p], state);
        } else {
            // Maps reference.size() to slot 0.
            int p = position - reference.size();
            rightStates = ensureCapacity(rightStates, p + 1);
            rightStates[p] = AbstractPresetBundleRaw.LongArrays.append(rightStates[p], state);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Expand variants in one position
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private long[][] expandVariants(long[] pos) {
        // Counting letters && variants

        final TIntIntHashMap codeCounters = new TIntIntHashMap();
        // maxCode keeps the most frequent code above 5, which covers two-letter and local
        // sequences. Only a strictly higher count replaces it, so ties keep the code that first
        // reached that count.
        int maxCode = -1;
        int maxCodeCount = 0;
        int variantLength = 0;

        // Entries run from 1 to pos[0], because entry 0 is the count.
        for (int i = 1; i <= pos[0]; i++) {
            final int code;

            // Codes 0 to 5 are single letters or empty and never widen a position.
            if ((code = unpackCode(pos[i])) <= 5)
                continue;

            variantLength = Math.max(variantLength, decodeSequence(code).size());

            int r;

            if (maxCodeCount < (r = codeCounters.adjustOrPutValue(code, 1, 1))) {
                maxCodeCount = r;
                maxCode = code;
            }
        }

        // With no multi-letter slice, the position stays one column.
        if (maxCode == -1)
            return new long[][]{pos};

        // The winning variant decides the column count. For example, if "AC" wins, the position
        // becomes two columns, and each other state is re-split across them.
        NucleotideSequence variantSequence = decodeSequence(maxCode);
        long[][] result = new long[variantSequence.size()][];

        // Memory allocation

        for (int j = 0; j < result.length; j++) {
            // Each column gets the same count and one slot per original state.
            result[j] = new long[(int) pos[0] + 1];
            result[j][0] = pos[0];
        }

        // Computing alignments

        for (int i = 1; i <= pos[0]; i++) {
            int code = unpackCode(pos[i]);
            // Transitions from the winning variant to this state's slice. With a variant of "AC"
            // and a state of "A", one column receives A and the other gets the empty code 5,
            // depending on how the aligner places the gap.
            int[] alignment = PAIR_ALIGNMENTS.get(((long) maxCode << 32) | code);

            // Pairs outside the basic table are looked up in the per-instance cache, which is
            // created lazily.
            if (alignment == null && alignmentCache != null) {
                alignment = alignmentCache.get(((long) maxCode << 32) | code);
            }

            // Not cached yet: align the pair with the instance scoring and encodeSequence, which
            // may add new local codes.
            if (alignment == null) {
                if (alignmentCache == null)
                    alignmentCache = new TLongObjectHashMap<>();

                alignmentCache.put(((long) maxCode << 32) | code,
                        alignment = computeTransitions(
                                maxCode, code,
                                parameters.scoring,
                                this::encodeSequence,
                                this::decodeSequence));
            }

            // The transition array always has one entry per letter of the variant.
            assert alignment.length == result.length;

            for (int j = 0; j < alignment.length; j++) {
                // Keeps the record id, edge flag and both qualities, and replaces only the code
                // with the slice aligned to column j.
                result[j][i] = packState(
                        (int) ((pos[i] >>> 32) & 0xFFFFFF),
                        alignment[j],
                        isEdge(pos[i]),
                        unpackQuality(pos[i]),
                        (int) (pos[i] & 0x3F));
            }
        }

        return result;
    }

    /**
     * Grows an array to at least the given length, keeping existing slots. New slots are null and
     * are filled later by append.
     */
    private static long[][] ensureCapacity(long[][] array, int capacity) {
        if (array == null)
            return new long[capacity][];

        if (array.length < capacity)
            return Arrays.copyOf(array, capacity);

        return array;
    }

    /**
     * Returns the basic code if one exists. Otherwise it returns a local code at or above
     * BASIC_COUNT, and the same slice always gets the same code.
     */
    private int encodeSequence(NucleotideSequence sequence, Range range) {
        int code;

        if ((code = codeOf(sequence, range)) != -1)
            return code;

        if (localSequences == null) {
            localSequences = new ArrayList<>();
            localIndices = new TObjectIntHashMap<>(10, 0.5f, -1);
        }

        NucleotideSequence slice = sequence.getRange(range);

        int index;

        // The -1 no-entry value marks an unseen slice, which takes the next free index.
        if ((index = localIndices.get(slice)) == -1) {
            index = localSequences.size() + BASIC_COUNT;
            localSequences.add(slice);
            localIndices.put(slice, index);
        }

        return index;
    }

    private NucleotideSequence decodeSequence(int code) {
        // Codes of BASIC_COUNT or more can only come from encodeSequence, which created
        // localSequences first.
        if (code < BASIC_COUNT) {
            return BASIC_SEQUENCES.get(code);
        } else {
            return localSequences.get(code - BASIC_COUNT);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Consensus builder
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final RangedSequence buildConsensus() {
        // Creating variants
        ArrayList<long[]> expanded = new ArrayList<>(positionStates.length << 1);
        // Each reference position becomes one or more columns, so the center length can exceed the
        // reference size.
        for (long[] position : positionStates)
            expanded.addAll(Arrays.asList(expandVariants(position)));

        // Accumulating
        StateAccumulator[] center = accumulateStates(expanded.toArray(new long[0][]));
        // Left and right slots are not expanded, so each stays one column.
        StateAccumulator[] left = accumulateStates(leftStates);
        StateAccumulator[] right = accumulateStates(rightStates);

        // Trimming

        int from = 0;
        int to = center.length;

        // A slot counts as supported when its best code's summed quality weight reaches this
        // value.
        final float tresholdSum = MathUtils.qualityWeight(parameters.trimMinimalSumQuality);

        // Moves outward one left slot at a time while the slot is supported, and stops at the
        // first weak one. from=-1 means left[0] is included.
        while (left.length > -from && maxValue(left[-from].qualitySums) >= tresholdSum)
            from--;

        // Same outward extension on the right, where `to - center.length` is the index of the next
        // right slot.
        while (right.length > to - center.length && maxValue(right[to - center.length].qualitySums) >= tresholdSum)
            to++;

        // trimming of the reference region
        if (parameters.trimReferenceRegion) {
            // Only when no left extension happened, weak center columns are cut from the start.
            // maxValue returns 0 for an empty map.
            if (from == 0)
                while (from < center.length && maxValue(center[from].qualitySums) < tresholdSum)
                    from++;

            // Only when no right extension happened, weak columns are cut from the end, never past
            // from.
            if (to == center.length)
                while (to > from && maxValue(center[to - 1].qualitySums) < tresholdSum)
                    to--;

            // Nothing is supported, so an empty sequence is returned with the collapsed range.
            if (from == to)
                return new RangedSequence(new Range(from, to), NSequenceWithQuality.EMPTY);
        }

        SequenceBuilder2 sb = new SequenceBuilder2();
        // Indices below 0 map to left[-1-i], indices past the center map to right slots, and the
        // rest map to center columns. The returned range uses these column coordinates.
        for (int i = from; i < to; i++) {
            if (i < 0)
                sb.append(left[-1 - i].build());
            else if (i >= center.length)
                sb.append(right[i - center.length].build());
            else
                sb.append(center[i].build());
        }

        return new RangedSequence(new Range(from, to), sb.build());
    }

    private StateAccumulator[] accumulateStates(long[][] states) {
        // Each slot gets its own accumulator with per-code totals.
        StateAccumulator[] result = new StateAccumulator[states.length];

        for (int i = 0; i < states.length; i++) {
            final int fi = i;
            final long[] pos = states[i];

            result[fi] = new StateAccumulator();

            for (int j = 1; j <= pos[0]; j++) {
                long x = pos[j];

                final StateAccumulator accumulator = result[fi];

                // The low 6 bits hold the mean quality, so votes are weighted by mean quality, not
                // minimum quality.
                final int quality = (int) (x & 0x3F);
                final int code = (int) ((x >>> 13) & 0x7FFFF);

                // Adds the quality weight to this code's sum, or starts the sum at that weight.
                accumulator.qualitySums.adjustOrPutValue(code, MathUtils.qualityWeight(quality),
                        MathUtils.qualityWeight(quality));
                accumulator.counts.adjustOrPutValue(code, 1, 1);

                if (isEdge(x))
                    accumulator.edgeCounts.adjustOrPutValue(code, 1, 1);
            }
        }

        return result;
    }

    /**
     * Returns 0 for an empty map, so an empty slot never reaches a positive threshold.
     */
    private static float maxValue(TIntFloatHashMap map) {
        float max = 0;

        for (TIntFloatIterator it = map.iterator(); it.hasNext(); ) {
            it.advance();
            max = Math.max(max, it.value());
        }

        return max;
    }

    /**
     * Inner class so that build can decode local codes and read maxQuality.
     */
    final class StateAccumulator {
        final TIntFloatHashMap qualitySums = new TIntFloatHashMap();
        final TIntIntHashMap counts = new TIntIntHashMap();
        final TIntIntHashMap edgeCounts = new TIntIntHashMap();

        /**
         * Picks the code with the largest summed weight. The quality comes from that winner's
         * share of the total, capped at maxQuality.
         */
        public final NSequenceWithQuality build() {
            // A slot with no states cannot be built, so every slot inside the final range must
            // have had at least one state.
            if (qualitySums.isEmpty())
                throw new IllegalArgumentException("Empty state accumulator.");

            float s = 0, max = -1;
            int code = -1;

            for (TIntFloatIterator i = qualitySums.iterator(); i.hasNext(); ) {
                i.advance();
                s += i.value();

                // Strict comparison: on equal sums, the first in hash iteration order wins.
                if (max < i.value()) {
                    max = i.value();
                    code = i.key();
                }
            }

            return new NSequenceWithQuality(decodeSequence(code),
                    (byte) Math.min(parameters.maxQuality, (byte) MathUtils.consensusQuality(max, s)));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Debug stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public enum ToStringMode {
        Variant,
        Short
    }

    /**
     * Debug dump of all slots in Short mode, with left slots printed outermost first.
     */
    @Override
    public final String toString() {
        ToStringMode mode = ToStringMode.Short;
        StringBuilder sb = new StringBuilder();
        for (int i = leftStates.length - 1; i >= 0; i--) {
            sb.append("L").append(i).append(": ");
            appendStates(sb, leftStates[i], mode);
            sb.append("\n");
        }

        for (int i = 0; i < reference.size(); i++) {
            sb.append(i).append(": ");
            appendStates(sb, positionStates[i], mode);
            sb.append("\n");
        }

        for (int i = 0; i < rightStates.length; i++) {
            sb.append("R").append(i).append(": ");
            appendStates(sb, rightStates[i], mode);
            sb.append("\n");
        }

        return sb.toString();
    }

    private void appendStates(StringBuilder sb, long[] states, ToStringMode mode) {
        // Short mode prints sequence|min quality|mean quality|E. Variant mode right-aligns the
        // sequence to width 2.
        for (int i = 1; i <= states[0]; i++) {
            if (i != 1)
                sb.append(", ");

            long x = states[i];
            String y;
            switch (mode) {
                case Short:
                    y = decodeSequence(unpackCode(x)).toString() + "|" +
                            unpackQuality(x) + "|" +
                            (int) (x & 0x3F) + "|" +
                            (isEdge(x) ? "E" : "");
                    break;
                case Variant:
                    y = decodeSequence(unpackCode(x)).toString();
                    if (y.length() < 2)
                        y = StringUtils.repeat(' ', 2 - y.length()) + y;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized mode " + mode);
            }
            sb.append(y);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////// Utils
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public final int score(NSequenceWithQuality query, Range range) {
        int score = 0;
        NucleotideSequence sequence = query.getSequence();
        SequenceQuality quality = query.getQuality();
        // The best possible score for the range: every letter scored as a match against itself and
        // multiplied by its quality value.
        for (int i = range.getFrom(); i < range.getTo(); i++)
            score += parameters.scoring.getScore(sequence.codeAt(i), sequence.codeAt(i)) * quality.value(i);
        return score;
    }

    public final class AlignmentResult {
        public final NSequenceWithQuality query;
        public final Alignment<NucleotideSequence> alignment;
        private final int penalty, maxScore;

        public AlignmentResult(NSequenceWithQuality query, Alignment<NucleotideSequence> alignment) {
            this.query = query;
            this.alignment = alignment;
            // Quality-weighted score of the aligned part, measured against the reference.
            penalty = AlignmentUtils.calculateQualityScore(reference,
                    query.getQuality(), alignment.sequence1Range, alignment.sequence2Range, alignment.mutations,
                    parameters.scoring);
            // The perfect-match score over the same query range is the scale for normalisation.
            maxScore = score(query, alignment.sequence2Range);
        }

        public final int getRoundedScore() {
            return Math.round(alignment.getScore());
        }

        public final float getNormalizedPenalty() {
            // The fraction lost from the ideal score. For example, maxScore 100 and penalty 80
            // give 0.2. When maxScore is 0, the float division yields NaN or infinity, not an
            // exception.
            return (float) (maxScore - penalty) / (float) maxScore;
        }

        /**
         * Both limits must hold: the normalised penalty at or below the maximum and the raw score
         * at or above the minimum. A NaN penalty fails the first test.
         */
        public final boolean isAcceptable() {
            return getNormalizedPenalty() <= parameters.maxNormalizedAlignmentPenalty
                    && alignment.getScore() >= parameters.minAlignmentScore;
        }

        public final void accumulate() {
            // Normalises the alignment and registers it under the next record id, adding one state
            // per covered position and tail letter.
            registerAlignment(query, AlignmentUtils.normalize(alignment));
        }
    }

    /**
     * Lets computeTransitions use either the static codeOf or the instance encodeSequence.
     */
    private interface RangeCoder {
        int get(NucleotideSequence sequence, Range range);
    }

    private interface SequenceLookup {
        NucleotideSequence get(int i);
    }

    private static int codeOf(NucleotideSequence seq, Range range) {
        // An empty slice always gets the reserved code 5.
        if (range.isEmpty())
            return 5; // empty sequence

        // One letter with code 0 to 4 uses its letter code directly, matching the static table
        // layout.
        if (range.length() == 1 && seq.codeAt(range.getFrom()) <= 4)
            return seq.codeAt(range.getFrom());

        // Returns -1 for slices that are not among the basic sequences.
        return SEQUENCE_INDICES.get(seq.getRange(range));
    }

    private static int[] computeTransitions(int form_, int to_,
                                            LinearGapAlignmentScoring<NucleotideSequence> scoring,
                                            RangeCoder rangeCoder, SequenceLookup lookup) {
        // Codes are first turned back into sequences through the supplied lookup.
        NucleotideSequence form = lookup.get(form_);
        NucleotideSequence to = lookup.get(to_);

        // Global alignment of the whole sequences, normalised so each letter maps to a definite
        // slice.
        Alignment<NucleotideSequence> alignment =
                AlignmentUtils.normalize(GlobalAligner.align(scoring, form, to));

        // extract transitions
        int[] al = new int[form.size()];

        for (int i = 0; i < al.length; i++) {
            Range r = alignment.convertToSeq2Range(Range.createFromOffsetAndLength(i, 1));

            assert r != null;

            // A letter matched to a gap gets the empty code, and one followed by insertions gets
            // the longer slice.
            al[i] = rangeCoder.get(to, r);
        }

        return al;
    }

    /**
     * Initial length of each center position array.
     */
    private static final int START_SLOTS_COUNT = 10;

    // layout: record counter << 32 | code (19 bits) << 13 | edge flag << 12 | min quality (6 bits) << 6 | mean quality (6 bits)
    private static long packState(int recordCounter, int code, boolean isEdge, int minQual, int meanQual) {
        // The code field is 19 bits (bits 13 to 31), so local codes must stay below 524288.
        assert code >= 0 && code <= 0x7FFFFL; // <= 19 bits
        // Both qualities are clamped to 0 to 63 so they fit their 6-bit fields.
        return (((long) recordCounter) << 32) |
                (((long) code) << 13) |
                (isEdge ? (1L << 12) : 0) |
                (((long) Math.max(0, Math.min(minQual, 63))) << 6) |
                Math.max(0, Math.min(meanQual, 63));
    }

    /**
     * Reads bits 13 to 31.
     */
    private static int unpackCode(long state) {
        return (int) ((state >>> 13) & 0x7FFFF);
    }

    /**
     * Reads bit 12.
     */
    private static boolean isEdge(long state) {
        return ((state >>> 12) & 1L) == 1;
    }

    /**
     * Reads bits 6 to 11, which hold the minimum quality.
     */
    private static int unpackQuality(long state) {
        return (int) ((state >>> 6) & 63);
    }
}
