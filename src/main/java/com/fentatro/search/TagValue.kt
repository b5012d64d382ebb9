package com.fentatro.search

/** A tag value: the tag values are the ranks ([Rank] and its four value classes). */
typealias TagValue = Rank

/**
 * The part of a tag value that records are sorted and grouped by, the same as [Rank.key] (a
 * sequence with quality gives its sequence). A [LongTagValue] seen as its own class has its own
 * `value`, the number.
 */
val TagValue.value: Rank get() = key()
