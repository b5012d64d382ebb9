package com.fentatro.valrevo.vdjaligners

/** Where the reads start on the molecule; with [R1V] read 1 starts in V. */
enum class VDJCLibraryStructure { R1V, Unknown }
