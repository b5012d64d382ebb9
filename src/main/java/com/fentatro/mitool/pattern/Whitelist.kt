package com.fentatro.mitool.pattern

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fentatro.search.SequenceMatcher

/**
 * Whitelist interface. Whitelist represents list of reference sequences, with some address.
 * */
@JsonDeserialize(using = WhitelistDeserializer::class)
interface Whitelist {
    /**
     * Actually loads whitelist
     * */
    fun load(): SequenceMatcher

    /**
     * Create packed version of whitelist. This operation includes loading sequences from a local file and
     * embedding them either as literal sequences or as a binary address.
     * */
    fun pack(): Whitelist

    /**
     * Returns if that whitelist representation already have all sequences and not require address resolving.
     * */
    val isPacked: Boolean
}
