/*
 * Supplies the error text shown when no grouping tags were given.
 */
package com.fentatro.mitool.cli

object NoGroupingTagsMessage : () -> String {
    override fun invoke(): String = "There are no tags for grouping. Please specify --group-tag or --group-tag-type"
}
