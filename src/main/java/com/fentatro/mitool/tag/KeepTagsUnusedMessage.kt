/*
 * Produces the message for the case where `keepTags` lists tags the transformation never used.
 */
package com.fentatro.mitool.tag

internal object KeepTagsUnusedMessage : () -> String {
    override fun invoke() =
        "`keepTags` contains tags that weren't used in transformation"
}
