package com.fentatro.mitool.repertoire

/** How `call-mutations` decides that a variant is frame-shifted. */
enum class FrameShiftMode {
    /**
     * After amino-acid alignment: an amino-acid sequence with no in-frame derivation whose
     * amino-acid mutations exceed the threshold.
     */
    AA_MISMATCH,

    /** Before alignment: a variant whose length change is not a multiple of three. */
    TRIPLET
}
