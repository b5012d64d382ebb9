/*
 * Gives typed access by fixed column name to frames whose rows follow the CompareMeansRow schema.
 * Each property has a ColumnsContainer form that returns the whole cast column and a DataRow form
 * that returns one cast cell.
 */
package com.fentatro.miplots.stat.util

import kotlin.jvm.JvmName
import org.jetbrains.kotlinx.dataframe.ColumnsContainer
import org.jetbrains.kotlinx.dataframe.DataColumn
import org.jetbrains.kotlinx.dataframe.DataRow

/**
 * Each getter gets a schema-prefixed JvmName because the generic receiver erases on the JVM, so
 * same-named extensions for other schemas would otherwise clash.
 */
val ColumnsContainer<CompareMeansRow>.group1: DataColumn<Any?>
    @JvmName("CompareMeansRow_group1") get() = this["group1"] as DataColumn<Any?>

/**
 * The nullable type lets a null cell come back as null.
 */
val DataRow<CompareMeansRow>.group1: Any? @JvmName("CompareMeansRow_group1") get() = this["group1"]

val ColumnsContainer<CompareMeansRow>.group2: DataColumn<Any>
    @JvmName("CompareMeansRow_group2") get() = this["group2"] as DataColumn<Any>
/**
 * Unlike group1, a null cell fails the cast to non-null Any.
 */
val DataRow<CompareMeansRow>.group2: Any @JvmName("CompareMeansRow_group2") get() = this["group2"] as Any

val ColumnsContainer<CompareMeansRow>.method: DataColumn<TestMethod>
    @JvmName("CompareMeansRow_method") get() = this["method"] as DataColumn<TestMethod>
val DataRow<CompareMeansRow>.method: TestMethod @JvmName("CompareMeansRow_method") get() = this["method"] as TestMethod
val ColumnsContainer<CompareMeansRow>.pSignif: DataColumn<SignificanceLevel>
    @JvmName("CompareMeansRow_pSignif") get() = this["pSignif"] as DataColumn<SignificanceLevel>
val DataRow<CompareMeansRow>.pSignif: SignificanceLevel @JvmName("CompareMeansRow_pSignif") get() = this["pSignif"] as SignificanceLevel
val ColumnsContainer<CompareMeansRow>.pValue: DataColumn<Double>
    @JvmName("CompareMeansRow_pValue") get() = this["pValue"] as DataColumn<Double>
/**
 * Row getters cast at read time and throw on a wrong-typed cell. Column casts are unchecked and
 * fail only when elements are used.
 */
val DataRow<CompareMeansRow>.pValue: Double @JvmName("CompareMeansRow_pValue") get() = this["pValue"] as Double
val ColumnsContainer<CompareMeansRow>.pValueAdj: DataColumn<Double>
    @JvmName("CompareMeansRow_pValueAdj") get() = this["pValueAdj"] as DataColumn<Double>
val DataRow<CompareMeansRow>.pValueAdj: Double @JvmName("CompareMeansRow_pValueAdj") get() = this["pValueAdj"] as Double
val ColumnsContainer<CompareMeansRow>.pValueFmt: DataColumn<String>
    @JvmName("CompareMeansRow_pValueFmt") get() = this["pValueFmt"] as DataColumn<String>
val DataRow<CompareMeansRow>.pValueFmt: String @JvmName("CompareMeansRow_pValueFmt") get() = this["pValueFmt"] as String
val ColumnsContainer<CompareMeansRow>.y: DataColumn<String>
    @JvmName("CompareMeansRow_y") get() = this["y"] as DataColumn<String>
val DataRow<CompareMeansRow>.y: String @JvmName("CompareMeansRow_y") get() = this["y"] as String
