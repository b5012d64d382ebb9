/*
 * Anything that can hand out a nucleotide sequence with quality when asked.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.NSequenceWithQuality

interface SequenceProvider {
    fun sequence(): NSequenceWithQuality
}
