/*
 * Refers to a whitelist by a "protocol:address" string that serializes as a plain JSON string;
 * packing resolves file addresses and embeds their sequences.
 */
package com.fentatro.mitool.pattern

import com.fasterxml.jackson.annotation.JsonValue
import com.fentatro.search.SequenceMatcher
import com.fentatro.search.SequenceSets
import java.util.Base64

/**
 * Loads whitelist from address. [address] have to be written in a format "protocol:address" (example: "file:/path/to/file")
 * */
data class WhitelistFromAddress(
    @JsonValue val address: String
) : Whitelist {
    override fun load(): SequenceMatcher = SequenceSets.loadSequenceSet(address)
    override fun pack(): Whitelist =
        if (address.startsWith("file:")) {
            val sequenceSet = load()
            // Sets under 100 sequences become a sorted literal list; larger ones become a
            // "binary:" address holding Base64 MIME-encoded bytes.
            if (sequenceSet.size < 100)
                ImmediateWhitelist(sequenceSet.toSortedSet().map { it.toString() })
            else
                WhitelistFromAddress("binary:" + Base64.getMimeEncoder().encodeToString(sequenceSet.toBytes()))
        } else
            this

    /**
     * Only file: addresses count as unpacked.
     */
    override val isPacked: Boolean
        get() = !address.startsWith("file:")
}
