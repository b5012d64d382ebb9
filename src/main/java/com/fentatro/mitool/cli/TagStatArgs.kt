package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException

/**
 * Validates that the `--count-unique` tag is distinct from the `--tags` grouping tags and that `--top`
 * is positive, throwing a [ValidationException] on the first violation.
 */
fun requireValidTagStatArgs(groupTags: List<String>, countUniqueTag: String?, top: Int?) {
    // Names are compared ignoring case, so "CB" and "cb" collide. A null tag skips this check.
    countUniqueTag?.also { if (!groupTags.none { it.equals(countUniqueTag, ignoreCase = true) }) throw ValidationException("--count-unique tag '$countUniqueTag' must not also be a --tags group tag: the distinct count would be 1 for every group.", false) }
    // Zero is rejected along with negatives. A null top skips this check.
    top?.also { if (it <= 0) throw ValidationException("--top must be a positive integer, got $it.", false) }
}
