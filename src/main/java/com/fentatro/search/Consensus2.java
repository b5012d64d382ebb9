/*
 * Groups one assembled variant per column into a consensus and precomputes which records it
 * covers. The constructor ORs every variant's record mask into recordMask and, when variants carry
 * alternative masks, ORs those into altMask. Instances sort by descending covered-record count, so
 * a sorted list puts the largest consensus first.
 */
package com.fentatro.search;

import com.fentatro.core.sequence.NSequenceWithQuality;
import com.fentatro.core.sequence.NucleotideSequence;
import com.fentatro.util.BitArray;

import java.util.List;

public class Consensus2 implements Comparable {
    public final int index;
    public final Variant2[] variants;
    public final BitArray recordMask;
    public final BitArray altMask;

    public Consensus2(Variant2[] variants) {
        this(-1, variants);
    }

    public Consensus2(int index, Variant2[] variants) {
        this.index = index;
        this.variants = variants;
        BitArray recordMask = null;
        BitArray altMask = null;
        // The first variant's masks are cloned, so the later or calls never change a variant's own
        // BitArray; if variants is empty both masks stay null.
        for (Variant2 variant : variants) {
            assert variant != null;
            if (recordMask == null) {
                recordMask = variant.records.clone();
                if (variant.altRecords != null)
                    altMask = variant.altRecords.clone();
            } else {
                recordMask.or(variant.records);
                // All variants must agree on whether altRecords is present, because altMask is
                // created only when the first variant has one.
                assert (altMask == null) == (variant.altRecords == null);
                if (altMask != null)
                    altMask.or(variant.altRecords);
            }
        }
        this.recordMask = recordMask;
        this.altMask = altMask;
    }

    @Override
    public int compareTo(Object other) {
        // The arguments are swapped so larger groups come first: a consensus covering 10 records
        // sorts before one covering 4.
        return Integer.compare(((Consensus2) other).recordMask.bitCount(), recordMask.bitCount());
    }

    public static final class Variant2 {
        public final NSequenceWithQuality sequence;
        public final BitArray records;

        public final BitArray getAllRecords() {
            // Without altRecords the variant's own mask is returned, not a copy, so callers must
            // not modify it; otherwise a fresh clone holds the union.
            if (altRecords == null)
                return records;
            BitArray allRecords = records.clone();
            allRecords.or(altRecords);
            return allRecords;
        }

        public final BitArray altRecords;
        public final List<Alignment> alignments;

        public Variant2(NSequenceWithQuality sequence, BitArray records, BitArray altRecords, List<Alignment> alignments) {
            this.sequence = sequence;
            this.records = records;
            this.altRecords = altRecords;
            this.alignments = alignments;
        }
    }

    public static final class Alignment {
        /**
         * ConsensusAssembler fills position with the index of the aligned record in its record
         * list.
         */
        public final int position;
        public final NSequenceWithQuality sequence;
        public final com.fentatro.search.Alignment<NucleotideSequence> alignment;
        public Alignment(int position, NSequenceWithQuality sequence, com.fentatro.search.Alignment<NucleotideSequence> alignment) {
            this.position = position;
            this.sequence = sequence;
            this.alignment = alignment;
        }
    }
}
