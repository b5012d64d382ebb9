/*
 * Supplies a record's sequence for an alignment target straight from the stored immediate tags,
 * picked by the target's immediate index.
 */
package com.fentatro.mitool.container

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.repertoire.align.FragmentAligner.AlignmentTarget
import com.fentatro.search.ImmediateTagShortcut

class ImmediateSequenceSource(
    private val version: MicRecordOldVersion,
    private val target: AlignmentTarget
) : MicRecordOldVersion.SequenceSource {
    override val sequence: NSequenceWithQuality
        get() = version.immediateTags[(target as ImmediateTagShortcut).immediateIndex]
}
