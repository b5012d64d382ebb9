/*
 * Holds a whitelist as literal sequence strings that serialize as a plain JSON array; it is
 * already packed, so pack returns the same instance.
 */
package com.fentatro.mitool.pattern

import com.fasterxml.jackson.annotation.JsonValue
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.SequenceMatcher

/**
 * Immediate whitelist, presented by literal sequences
 * */
data class ImmediateWhitelist(
    @JsonValue val sequences: List<String>
) : Whitelist {
    /**
     * Builds a new matcher on every call.
     */
    override fun load(): SequenceMatcher = SequenceMatcher().also {
        for (s in sequences)
            it += NucleotideSequence(s)
    }

    override fun pack(): ImmediateWhitelist = this
    override val isPacked: Boolean
        get() = true
}
