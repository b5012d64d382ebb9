/*
 * A named sequence whose public constructor parses the sequence text with the given alphabet.
 */
package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

data class DatabaseEntry<S : Sequence<S>> private constructor(val sequence: S, val name: String) {
    constructor(alphabet: Alphabet<S>, sequence: String, name: String) : this(alphabet.parse(sequence), name)
}
