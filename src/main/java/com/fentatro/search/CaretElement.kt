/*
 * Singleton element MotifParser emits for '^', and it also serves as a FragmentAligner alignment
 * target.
 */
package com.fentatro.search

import com.fentatro.mitool.repertoire.align.FragmentAligner

object CaretElement : FragmentAligner.AlignmentTarget, PatternElement
