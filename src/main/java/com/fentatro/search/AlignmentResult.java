package com.fentatro.search;

import java.util.List;

/** Hits of one query, best first. The list is the callers' own: they may clear it. */
public final class AlignmentResult<A> {
    private final List<A> hits;

    public AlignmentResult(List<A> hits) {
        this.hits = hits;
    }

    public List<A> getHits() {
        return hits;
    }

    public boolean hasHits() {
        return !hits.isEmpty();
    }

    /** The top hit; throws when there is none. */
    public A getBestHit() {
        return hits.get(0);
    }

    public A bestHit() {
        return hits.get(0);
    }
}
