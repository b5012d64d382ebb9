/*
 * When invoked, returns a fixed heading for the list of tags tied to each output alignment.
 */
package com.fentatro.mitool.tag

object AssociatedTagsMessage : () -> String {
    override fun invoke(): String = "The following tags and their roles will be associated with each output alignment:"
}
