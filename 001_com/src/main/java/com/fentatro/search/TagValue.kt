package com.fentatro.search

/** A tag value: the tag values are the ranks ([Rank] and its four value classes). */
typealias TagValue = Rank
