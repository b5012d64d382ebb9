/*
 * Alignment target holding per-variant read tag info; converting it requires a record with a hit.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.align.FragmentAligner.AlignmentTarget

data class ReadTagShortcut(val tarInfoByVariantId: List<ReadVariantTagInfo>) : AlignmentTarget
