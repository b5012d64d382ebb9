package com.fentatro.valrevo.trees

/** What the root of a tree stands on: the shared V, J and CDR3 length. */
data class RootInfo(val vjBase: VJBase)
