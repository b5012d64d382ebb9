package com.fentatro.search

import com.fentatro.valrevo.export.ExportFieldDescription

/**
 * Column source that falls back to default fields when none are requested
 */
abstract class ExportColumnsBase<T: Any> : ExportColumnsSource<T>() {
    /** column groups by name */
    abstract val columnGroups: Map<String, List<ExportFieldDescription>>
    /**  output columns by default */
    abstract fun defaultFields(ph: AnalysisContext): List<ExportFieldDescription>
    
    final override fun columnDescriptors(fields: List<ExportFieldDescription>, ph: AnalysisContext): List<ColumnDescriptor<T>> {
        // An empty request means "use defaults", so callers can never get zero columns from this
        // source.
        val fieldsOrDefault = if(fields.isEmpty()) defaultFields(ph) else fields
        return super.columnDescriptors(fieldsOrDefault, ph)
    }
}
