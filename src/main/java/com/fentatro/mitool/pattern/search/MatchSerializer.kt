/*
 * Writes a Match as two ints for the range bounds, then two doubles for cost and bitScore. read
 * consumes the same four values in the same order, so the two methods must change together.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.core.Range
import com.fentatro.search.Match
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

class MatchSerializer : TagValueSerializer {
    override fun write(output: MicDataOutput, o: Any) {
        val match = o as Match
        output.writeInt(match.range.lower)
        output.writeInt(match.range.upper)
        output.writeDouble(match.cost)
        output.writeDouble(match.bitScore)
    }

    override fun read(input: MicDataInput): Any {
        val lower = input.readInt()
        val upper = input.readInt()
        val cost = input.readDouble()
        val score = input.readDouble()
        // The fourth value read is passed positionally as the third constructor argument,
        // mirroring bitScore being written last.
        return Match(Range(lower, upper), cost, score)
    }
}
