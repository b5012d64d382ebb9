package com.fentatro.miplots.stat.util

/** Statistical test comparing group means. */
enum class TestMethod {
    /** Student's t-test (two groups). */
    TTest,

    /** Wilcoxon rank-sum test, or signed-rank when paired (two groups). */
    Wilcoxon,

    /** One-way ANOVA (several groups). */
    ANOVA,

    /** Kruskal-Wallis test (several groups). */
    KruskalWallis
}
