package com.fentatro.valrevo.vdjaligners

/** Which gene is searched over the whole read first; the other is then searched next to it. */
enum class VJAlignmentOrder { VThenJ, JThenV }
