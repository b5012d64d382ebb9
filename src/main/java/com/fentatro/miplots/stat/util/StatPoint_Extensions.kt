/*
 * Gives typed access to StatPoint data in DataFrame rows and column containers by looking up each
 * field's column by name and casting the untyped result. Row getters return single cell values and
 * container getters return whole columns.
 */
package com.fentatro.miplots.stat.util

import kotlin.jvm.JvmName
import org.jetbrains.kotlinx.dataframe.ColumnsContainer
import org.jetbrains.kotlinx.dataframe.DataColumn
import org.jetbrains.kotlinx.dataframe.DataRow

// region DataFrame.StatPoint

// Typed accessors for the fields of [StatPoint] in rows and column containers.

@get:JvmName("StatPoint_middle")
val DataRow<StatPoint>.middle: Double
    get() = this["middle"] as Double

/**
 * The cast to Double? returns null for an empty cell, while the middle getter's cast to Double
 * throws on one.
 */
@get:JvmName("StatPoint_lower")
val DataRow<StatPoint>.lower: Double?
    get() = this["lower"] as Double?

@get:JvmName("StatPoint_upper")
val DataRow<StatPoint>.upper: Double?
    get() = this["upper"] as Double?

@get:JvmName("StatPoint_ymax")
val DataRow<StatPoint>.ymax: Double?
    get() = this["ymax"] as Double?

@get:JvmName("StatPoint_ymin")
val DataRow<StatPoint>.ymin: Double?
    get() = this["ymin"] as Double?

@get:JvmName("StatPoint_middle")
val ColumnsContainer<StatPoint>.middle: DataColumn<Double>
    get() = this["middle"] as DataColumn<Double>

/**
 * Generic arguments are erased, so this cast cannot check element types.
 */
@get:JvmName("StatPoint_lower")
val ColumnsContainer<StatPoint>.lower: DataColumn<Double?>
    get() = this["lower"] as DataColumn<Double?>

/**
 * Renaming the StatPoint field without this literal breaks the lookup.
 */
@get:JvmName("StatPoint_upper")
val ColumnsContainer<StatPoint>.upper: DataColumn<Double?>
    get() = this["upper"] as DataColumn<Double?>

/**
 * ymax defaults to null, so points built without it read null here.
 */
@get:JvmName("StatPoint_ymax")
val ColumnsContainer<StatPoint>.ymax: DataColumn<Double?>
    get() = this["ymax"] as DataColumn<Double?>

/**
 * Row and container getters share a JvmName, and their different receiver types keep the JVM
 * signatures apart.
 */
@get:JvmName("StatPoint_ymin")
val ColumnsContainer<StatPoint>.ymin: DataColumn<Double?>
    get() = this["ymin"] as DataColumn<Double?>

// endregion
