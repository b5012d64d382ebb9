/*
 * Pairs an NSequenceWithQuality with a Range and rejects null for either; ConsensusAssembler reads
 * only the public sequence of buildConsensus results.
 */
package com.fentatro.search;

import com.fentatro.core.Range;
import com.fentatro.core.sequence.NSequenceWithQuality;

import java.util.Objects;

public final class RangedSequence {
    public final NSequenceWithQuality sequence;
    private Range range;

    public RangedSequence(Range range, NSequenceWithQuality sequence) {
        Objects.requireNonNull(range);
        Objects.requireNonNull(sequence);
        this.range = range;
        this.sequence = sequence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        else if (!(o instanceof RangedSequence)) return false;

        RangedSequence that = (RangedSequence) o;
        // Equality needs both parts equal, matching the two fields hashed below.
        return (range.equals(that.range) && sequence.equals(that.sequence));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(range, sequence);
    }

    @Override
    public final String toString() {
        return range + " -> " + sequence;
    }
}
