package com.fentatro.search

import java.io.File

/** Single-end reads of a FASTQ file; see [SingleFastqReader]. */
class ReadSequencesFile(file: File) : ReportingOutputPort<ReadSequences> by SingleFastqReader(file).asReadSequences()

/**
 * Paired-end reads from two FASTQ files or two read sources; see [PairedFastqReader].
 */
class ReadSequencesPair private constructor(reader: PairedFastqReader) :
    ReportingOutputPort<ReadSequences> by reader.asReadSequences() {
    constructor(file1: File, file2: File) : this(PairedFastqReader(file1, file2))

    constructor(first: ReportingOutputPort<ReadSequences>, second: ReportingOutputPort<ReadSequences>) :
        this(PairedFastqReader(first, second))
}

/** Ports of a subtype only hand records out, so they can be seen as ports of [ReadSequences]. */
@Suppress("UNCHECKED_CAST")
internal fun ReportingOutputPort<out ReadSequences>.asReadSequences() = this as ReportingOutputPort<ReadSequences>
