package com.fentatro.search

/** Result of classifying one query against a sequence set. */
sealed interface Assignment {
    /** Exactly one entry at the minimum distance; [distance] is the distance to it (0 = identical). */
    data class Assigned(val id: String, val distance: Int) : Assignment

    /** More than one entry ties at [distance] → identity undecided. */
    data class Ambiguous(val distance: Int, val candidates: Int) : Assignment

    /** Nothing within budget → far from the known set. */
    object Unassigned : Assignment
}
