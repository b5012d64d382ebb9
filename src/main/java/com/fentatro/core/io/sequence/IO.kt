package com.fentatro.core.io.sequence

import com.fentatro.search.SequenceMatcher
import com.fentatro.search.TagWhitelist

/**
 * The tags a tag corrector processes, in order (each corrected inside the groups of the tags
 * before it).
 *
 * @param names the tag names ([a])
 * @param whitelists allowed values by position in [names]; absent where any value is allowed
 * @param correctable by position, whether sequencing errors of the tag are corrected (else it is
 * only checked against its whitelist) ([c])
 * @param groups tag names by lower-case group name (e.g. "cell" to all cell tags), for post-filters
 * ([e])
 */
class IO(
    names: List<String>,
    whitelists: Map<Int, SequenceMatcher>,
    correctable: List<Boolean>,
    groups: Map<String, List<String>>
) {
    init {
        require(names.size == correctable.size) { "Tag names and correctable flags differ in number." }
        require(whitelists.keys.all { it in names.indices }) { "Whitelist for no tag." }
    }

    /** The tag names. */
    @JvmField
    val a: List<String> = names

    /** Whitelists by position in [a]. */
    @JvmField
    val b: List<TagWhitelist?> = names.indices.map { i -> whitelists[i]?.let { TagWhitelist(it) } }

    /** Whether each tag is corrected, by position in [a]. */
    @JvmField
    val c: List<Boolean> = correctable

    /** The number of tags. */
    val d: Int get() = a.size

    /** Tag names by lower-case group name. */
    @JvmField
    val e: Map<String, List<String>> = groups
}
