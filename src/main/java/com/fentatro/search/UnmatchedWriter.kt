package com.fentatro.search

/** The writer of the reads no pattern matched (the files of `parse --unmatched`). */
typealias UnmatchedWriter = SequenceWriter<ReadSequences>
