package com.fentatro.miplots.stat.util

/** Significance of a p-value as shown on a plot: "ns" or one to four stars. */
enum class SignificanceLevel {
    /** p > 0.05 */
    NotSignificant,

    /** p <= 0.05 */
    OneStar,

    /** p <= 0.01 */
    TwoStars,

    /** p <= 0.001 */
    ThreeStars,

    /** p <= 0.0001 */
    FourStars
}
