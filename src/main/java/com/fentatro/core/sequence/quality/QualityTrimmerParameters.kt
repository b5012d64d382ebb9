package com.fentatro.core.sequence.quality

/**
 * Parameters of [com.fentatro.search.QualityTrimmer]: a position is good when the mean quality
 * of the window of [windowSize] positions around it reaches [averageQualityThreshold].
 */
class QualityTrimmerParameters(
    val averageQualityThreshold: Float,
    val windowSize: Int
)
