package com.fentatro.miplots.stat.util

/** Adjustment of p-values for multiple comparisons. */
object PValueCorrection {
    /** Adjustment method. */
    enum class Method {
        Bonferroni,
        Holm,
        Hochberg,
        BenjaminiHochberg,
        BenjaminiYekutieli
    }
}
