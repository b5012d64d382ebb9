/*
 * Reports where the reference point sits in the record, calling positionOf with its boolean flag
 * true.
 */
package com.fentatro.search

import io.lorvivel.core.ReferencePoint

fun ReferencePointForwardColumn(context: CalcContext, data: FeatureRecord, referencePoint: ReferencePoint): Any? =
    data.positionOf(referencePoint, true)
