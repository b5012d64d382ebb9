/*
 * Flattens search settings into four primitives: two doubles, the bit budget and the length
 * reward, then two ints taken from the nested matcher settings. read pulls them back in the same
 * order and rebuilds the nested matcher settings itself, so no separate object header is involved.
 * Adding, removing or reordering a field needs the same change on both sides.
 */
package com.fentatro.mitool.pattern.search

import com.fentatro.search.MatcherSettings
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SearchSettings
import com.fentatro.search.TagValueSerializer

internal class SearchSettingsSerializer : TagValueSerializer {
    override fun isNullable(): Boolean = true

    override fun isPolymorphic(): Boolean = false

    override fun write(
        output: MicDataOutput,
        obj: Any
    ) {
        obj as SearchSettings

        output.writeDouble(obj.bitBudget)
        output.writeDouble(obj.lengthReward)
        // The nested matcher settings go into the same stream as plain ints rather than through
        // writeObject.
        output.writeInt(obj.matcherSettings.maxTrimmableSearchDepth)
        output.writeInt(obj.matcherSettings.maxBitapSubstitutions)
    }

    override fun read(
        input: MicDataInput
    ): Any {
        val bitBudget = input.readDouble()
        val lengthReward = input.readDouble()
        val maxTrimmableSearchDepth = input.readInt()
        val maxBitapSubstitutions = input.readInt()
        // Positional arguments must line up with the read order above. Swapping the two doubles
        // would silently exchange the budget and the reward.
        return SearchSettings(
            bitBudget,
            lengthReward,
            MatcherSettings(
                maxTrimmableSearchDepth,
                maxBitapSubstitutions
            )
        )
    }
}
