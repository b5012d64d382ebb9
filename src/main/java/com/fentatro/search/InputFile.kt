package com.fentatro.search

import java.nio.file.Path

/** One input file of a command. */
data class InputFile(val path: Path)
