/*
 * Builds a message naming the original gene library, taken from its identifier without the
 * checksum.
 */
package com.fentatro.valrevo.cli

import com.fentatro.search.GeneLibrary

class OriginalLibraryMessage(private val originalLibrary: GeneLibrary) : Function0<String> {
    override fun invoke(): String {
        return "Name of the original library: ${originalLibrary.libraryIdNoChecksum().name}"
    }
}
