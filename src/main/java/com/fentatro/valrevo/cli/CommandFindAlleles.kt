package com.fentatro.valrevo.cli

import java.nio.file.Path

/** The find-alleles command's inputs, as the allele columns read them. */
class CommandFindAlleles(val inputFiles: List<Path>)
