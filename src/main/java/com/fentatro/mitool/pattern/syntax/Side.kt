package com.fentatro.mitool.pattern.syntax

/** Side of a pattern element or a tag boundary: its start (Left) or its end (Right). */
enum class Side {
    Left,
    Right
}
