package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality

/** The reads a read search plan is applied to. */
typealias ReadInput = ReadSequences

/** Number of reads; same as [ReadSequences.size]. */
val ReadSequences.length: Int get() = size

/** Read [index] (0-based). */
operator fun ReadSequences.get(index: Int): AlignedHit = reads[index]

/** Bases and qualities of the read; same as [AlignedHit.read]. */
val AlignedHit.data: NSequenceWithQuality get() = read

/** The same record with its bases and qualities passed through [fn]. */
fun AlignedHit.mapNullable(fn: (NSequenceWithQuality) -> NSequenceWithQuality): AlignedHit = transform(fn)
