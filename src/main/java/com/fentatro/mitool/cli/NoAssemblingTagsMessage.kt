/*
 * Supplies the error text shown when no assembling tags were given.
 */
package com.fentatro.mitool.cli

object NoAssemblingTagsMessage : () -> String {
    override fun invoke(): String = "There are no tags for assembling. Please specify --assemble-tag or --assemble-tag-type"
}
