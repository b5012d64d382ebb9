package com.fentatro.mitool.cli

import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord
import com.fentatro.search.MicFilter

/**
 * True for the lines of a --channels-from-file table that hold a channel: blank lines and lines
 * starting with # (comments) are skipped.
 */
fun isFilterLine(line: String): Boolean = line.isNotBlank() && !line.trimStart().startsWith("#")

/**
 * Turns a tag-table cell query `@TAG=VALUE` into the filter expression `@TAG~"VALUE"`: the tag must
 * have the value's length and fit it, wildcards of the value (e.g. N) standing for any letter they
 * allow.
 */
fun String.transformTagQuery(): String = "${substringBefore('=')}~\"${substringAfter('=')}\""

/** The predicate of this filter over the records of a file with [header]. */
fun MicFilter.toFilter(header: MicHeader): (MicRecord) -> Boolean = createPredicate(header)
