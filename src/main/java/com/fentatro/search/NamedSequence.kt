package com.fentatro.search

import com.fentatro.core.sequence.Sequence

/** A sequence of a known set with its name (the known key, e.g. the ID column of the set's TSV). */
data class NamedSequence<S : Sequence<S>>(val name: String, val sequence: S)
