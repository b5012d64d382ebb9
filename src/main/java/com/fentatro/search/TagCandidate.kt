package com.fentatro.search

/**
 * A variant of a tag while correcting: the sequence with its accumulated quality ([RawRead.read]),
 * the merged quality of its reads ([RawRead.qualities]), the number of records ([RawRead.number])
 * and whether its quality is high enough to correct others ([RawRead.paired]).
 */
typealias TagCandidate = RawRead
