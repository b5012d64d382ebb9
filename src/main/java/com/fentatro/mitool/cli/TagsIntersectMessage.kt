/*
 * Supplies the error text for grouping and assembling tags that overlap.
 */
package com.fentatro.mitool.cli

object TagsIntersectMessage : () -> String {
    override fun invoke(): String = "Tags for grouping and tags for assembling should not intersect"
}
