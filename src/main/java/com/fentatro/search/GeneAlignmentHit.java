package com.fentatro.search;

import com.fentatro.core.sequence.Sequence;

/** An alignment of a query onto one reference (the payload, e.g. a gene); sequence1 is the reference. */
public interface GeneAlignmentHit<S extends Sequence<S>, G> {
    G getGene();

    Alignment<S> getAlignment();

    /** The same as {@link #getGene()}. */
    default G payload() {
        return getGene();
    }

    /** The same as {@link #getAlignment()}. */
    default Alignment<S> alignment() {
        return getAlignment();
    }
}
