package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence

/** Prefix tree over nucleotide tag sequences. */
typealias TagSequenceTree<T> = PrefixTree<NucleotideSequence, T>
