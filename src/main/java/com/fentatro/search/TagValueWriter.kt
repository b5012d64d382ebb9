/*
 * Adds a tag column for string s by delegating to TagAppender.appendTag.
 */
package com.fentatro.search

fun TagValueWriter(context: CmdExportSpec, parameters: ExportParameters, s: String) {
    TagAppender.appendTag(context, parameters, s)
}
