/*
 * When invoked, returns a fixed heading for the tags recognised before tag transformation.
 */
package com.fentatro.mitool.tag

object RecognisedTagsMessage : () -> String {
    override fun invoke(): String = "The following tags and their roles were recognised before tag transformation:"
}
