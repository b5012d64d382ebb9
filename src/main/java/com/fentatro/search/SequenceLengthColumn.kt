/*
 * Returns how many sequences the record holds, as a decimal string.
 */
package com.fentatro.search

fun SequenceLengthColumn(context: CalcContext, data: FeatureRecord): String =
    data.sequences.size.toString()
