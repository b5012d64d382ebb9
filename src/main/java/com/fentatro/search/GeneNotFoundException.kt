package com.fentatro.search

import io.lorvivel.core.GeneVariantName

/** A gene asked for by name is not in the library. */
class GeneNotFoundException(val geneName: GeneVariantName, library: GeneLibrary) :
    NoSuchElementException("No gene $geneName in library ${library.name}")
