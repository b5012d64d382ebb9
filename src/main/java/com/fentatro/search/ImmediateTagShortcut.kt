/*
 * Alignment target holding one index; OldRecordConverter turns it into an ImmediateSequenceSource.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.align.FragmentAligner.AlignmentTarget

data class ImmediateTagShortcut(val immediateIndex: Int) : AlignmentTarget
