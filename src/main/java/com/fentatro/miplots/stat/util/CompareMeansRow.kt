package com.fentatro.miplots.stat.util

import org.jetbrains.kotlinx.dataframe.annotations.DataSchema

/**
 * One comparison of two groups' means on column [y]: the test, its raw and adjusted p-values, the
 * p-value formatted for display and its significance level. Accessors look columns up by these
 * property names.
 */
@DataSchema
data class CompareMeansRow(
    val y: String,
    val method: TestMethod,
    val group1: Any?,
    val group2: Any,
    val pValue: Double,
    val pValueAdj: Double,
    val pValueFmt: String,
    val pSignif: SignificanceLevel
)
