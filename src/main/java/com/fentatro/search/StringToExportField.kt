/*
 * Maps a raw field name to an ExportFieldDescription, as a reusable function object.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ExportFieldDescription

object StringToExportField : (String) -> ExportFieldDescription {
    override fun invoke(field: String) = ExportFieldDescription(field)
}
