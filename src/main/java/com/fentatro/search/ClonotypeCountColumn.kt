/*
 * Column value that returns the record's clonotype count as it is, typed Any? so no conversion
 * happens here.
 */
package com.fentatro.search

fun ClonotypeCountColumn(context: CalcContext, data: FeatureRecord): Any? = data.clonotypeCount()
