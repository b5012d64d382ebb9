package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.valrevo.export.ExportFieldDescription

/**
 * The export arguments of one kind of object, turning requested fields into columns.
 */
abstract class ExportColumnsSource<T : Any> {
    abstract val specs: List<AnalysisRecordState>

    /** One column per field, in order; unknown fields and wrong value counts are refused. */
    open fun columnDescriptors(fields: List<ExportFieldDescription>, ph: AnalysisContext): List<ColumnDescriptor<T>> =
        fields.map { field ->
            val spec = specs.firstOrNull { it.cmdArgName.equals(field.field, ignoreCase = true) }
                ?: throw ValidationException("Unknown export field: ${field.field}", false)
            if (field.args.size !in spec.arity)
                throw ValidationException("${spec.cmdArgName}: expected ${spec.arity} values, got ${field.args.size}", false)
            spec.tryParseArgs(field.args)
            @Suppress("UNCHECKED_CAST")
            spec.create(ph, field.args) as ColumnDescriptor<T>
        }
}
