package com.fentatro.mitool.repertoire.container

/**
 * Outcome of matching a variant against a known set.
 * Stored by ordinal in variant containers, so the order is part of the format.
 */
enum class AssignStatus {
    /** Exactly one known entry at the minimal distance. */
    ASSIGNED,

    /** Nothing within the distance budget (a novel variant). */
    UNASSIGNED,

    /** Several known entries tie at the minimal distance. */
    AMBIGUOUS
}
