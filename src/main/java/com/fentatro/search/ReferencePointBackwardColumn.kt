/*
 * Reports where the reference point sits in the record, calling positionOf with its boolean flag
 * false.
 */
package com.fentatro.search

import io.lorvivel.core.ReferencePoint

fun ReferencePointBackwardColumn(context: CalcContext, data: FeatureRecord, referencePoint: ReferencePoint): Any? =
    data.positionOf(referencePoint, false)
