package com.fentatro.mitool.repertoire.align

class FragmentAligner {
    /**
     * What a value is aligned or cut by: pattern anchors ('^', '$') and the tag shortcuts of old
     * *.mic headers (an immediate tag or a tag found in the read).
     */
    interface AlignmentTarget
}
