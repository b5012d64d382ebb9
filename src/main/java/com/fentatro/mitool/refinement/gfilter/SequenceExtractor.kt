/*
 * Function type that pulls an array of quality-annotated sequences from one record.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fentatro.core.sequence.NSequenceWithQuality

typealias SequenceExtractor<T> = (T) -> Array<NSequenceWithQuality>
