/*
 * Result of a finished search: variant id, search info and ordered matches, exposed through
 * MatchDescriptor with lookup returning searchInfo.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchHitSerializer

@SerializedWith(
    `as` = SearchHitSerializer::class
)
class SearchMatch(
    @JvmField val variantId: Int,
    @JvmField val searchInfo: SearchInfo,
    @JvmField val matches: List<Match>
) : MatchDescriptor {
    override val lookup
        get() = searchInfo

    /**
     * Returns the stored list itself, so callers see the same instance passed to the constructor.
     */
    override val entries: List<Match>
        get() = matches

    override fun toString(): String {
        // The text is labelled SearchHit, so log parsing that looks for that label relies on this
        // string.
        return "SearchHit(variantId=$variantId, searchInfo=$searchInfo, matches=$entries)"
    }

    /**
     * Hash and equality cover all three fields; matches use List equality, so the same matches in
     * another order make a different value.
     */
    override fun hashCode(): Int {
        var result = variantId
        result = 31 * result + searchInfo.hashCode()
        result = 31 * result + matches.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchMatch) return false
        if (variantId != other.variantId) return false
        if (searchInfo != other.searchInfo) return false
        if (matches != other.matches) return false
        return true
    }
}
