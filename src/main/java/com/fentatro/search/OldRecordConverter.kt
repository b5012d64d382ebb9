/*
 * Converts an old-version record into a MicRecord by mapping each alignment target, in order, to a
 * sequence source and wrapping its sequence as a tag value. ImmediateTagShortcut reads an
 * immediate; ReadTagShortcut requires the record's hit and throws without one; any other target
 * type is rejected. The weight carries over unchanged.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.mitool.container.ImmediateSequenceSource
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.container.MicRecordOldVersion
import com.fentatro.mitool.container.ReadSequenceSource
import com.fentatro.mitool.repertoire.align.FragmentAligner.AlignmentTarget
import com.fentatro.mitool.tag.TagTuple

class OldRecordConverter(private val aligners: List<AlignmentTarget>) : Processor<MicRecordOldVersion, MicRecord> {
    override fun process(input: MicRecordOldVersion): MicRecord {
        val converted = aligners.map { aligner ->
            when (aligner) {
                is ImmediateTagShortcut -> ImmediateSequenceSource(input, aligner)
                is ReadTagShortcut -> {
                    if (input.hit != null) {
                        ReadSequenceSource(input, aligner)
                    } else {
                        throw IllegalStateException("No hit in this result")
                    }
                }
                else -> throw IllegalArgumentException("Not a tag shortcut: $aligner")
            }
        }.map {
            SequenceQualityTagValue(it.sequence)
        }

        // Tuple order follows the aligners list, which the reader builds in header tag order.
        return MicRecord(TagTuple(*converted.toTypedArray()), input.weight)
    }
}
