package io.lorvivel.core

/** Reference points of an assembled sequence, read for its reading frame. */
typealias ExtendedReferencePoints = ReferencePoints
