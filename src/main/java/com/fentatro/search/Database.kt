/*
 * Pairs an alphabet with its parsed entries; the second constructor parses each (sequence, name)
 * pair with that alphabet and reads the lazy sequence once.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

data class Database<S : Sequence<S>>(val alphabet: Alphabet<S>, val entries: List<DatabaseEntry<S>>) {
    constructor(alphabet: Alphabet<S>, entries: kotlin.sequences.Sequence<Pair<String, String>>)
            : this(alphabet, entries.map { DatabaseEntry(alphabet, it.first, it.second) }.toList())
}
