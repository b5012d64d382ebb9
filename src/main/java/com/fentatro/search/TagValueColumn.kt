/*
 * Makes a column named "tagValue" plus the tag name, read by TagSequenceResolver.
 */
package com.fentatro.search

object TagValueColumn : (String) -> ColumnDescriptor<TagRecord> {
    override fun invoke(s: String) = ColumnDescriptor.create("tagValue$s", TagSequenceResolver(s))
}
