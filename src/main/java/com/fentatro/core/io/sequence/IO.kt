package com.fentatro.core.io.sequence

import com.fentatro.search.SequenceMatcher
import com.fentatro.search.TagWhitelist

/**
 * The tags a tag corrector processes, in order (each corrected inside the groups of the tags
 * before it).
 *
 * @param names the tag names
 * @param whitelists allowed values by position in [names]; absent where any value is allowed
 * @param correctable by position, whether sequencing errors of the tag are corrected (else it is
 * only checked against its whitelist)
 * @param groups tag names by lower-case group name (e.g. "cell" to all cell tags), for post-filters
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
    val names: List<String> = names

    /** Whitelists by position in [names]. */
    @JvmField
    val whitelists: List<TagWhitelist?> = names.indices.map { i -> whitelists[i]?.let { TagWhitelist(it) } }

    /** Whether each tag is corrected, by position in [names]. */
    @JvmField
    val correctable: List<Boolean> = correctable

    /** The number of tags. */
    val size: Int get() = names.size

    /** Tag names by lower-case group name. */
    @JvmField
    val groups: Map<String, List<String>> = groups
}
