/*
 * One statistic point as a DataFrame schema: a required middle value plus four nullable bounds.
 */
package com.fentatro.miplots.stat.util

import org.jetbrains.kotlinx.dataframe.annotations.DataSchema

@DataSchema
data class StatPoint(
    val middle: Double,
    val lower: Double?,
    val upper: Double?,
    val ymax: Double? = null,
    val ymin: Double? = null
)
