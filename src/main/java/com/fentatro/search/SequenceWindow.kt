package com.fentatro.search

import com.fentatro.core.sequence.Sequence

/** An offset into a [DatabaseEntry]. */
class SequenceWindow<S : Sequence<S>>(val source: DatabaseEntry<S>, val offset: Int)
