/*
 * Creates a tag-record column whose name is tagQuality with the given name appended.
 */
package com.fentatro.search

fun TagQualityColumnFactory(name: String): ColumnDescriptor<TagRecord> =
    ColumnDescriptor.create("tagQuality$name", TagQualityFunction(name))
