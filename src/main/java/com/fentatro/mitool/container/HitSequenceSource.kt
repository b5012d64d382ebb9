/*
 * Slices a record's sequence for one alignment target out of its base reads, using the stored
 * search hit.
 */
package com.fentatro.mitool.container

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.repertoire.align.FragmentAligner.AlignmentTarget
import com.fentatro.search.ReadSearchHelper
import com.fentatro.search.ReadTagShortcut

class HitSequenceSource(
    private val version: MicRecordOldVersion,
    private val target: AlignmentTarget
) : MicRecordOldVersion.SequenceSource {
    /**
     * Needs non-null baseSequence and hit and a ReadTagShortcut target, or it throws on access.
     */
    override val sequence: NSequenceWithQuality
        get() = ReadSearchHelper.getBoundary(
            version.baseSequence!!,
            version.hit!!.getProjectedValue(target as ReadTagShortcut))
            .sequence.getRange(version.hit.getHitRange(target))
}
