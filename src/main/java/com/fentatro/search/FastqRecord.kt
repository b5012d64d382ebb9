package com.fentatro.search

/**
 * A FASTQ record built for writing: the read number, the bases with qualities and the header line
 * (without '@'); the same record as [AlignedHit].
 */
typealias FastqRecord = AlignedHit
