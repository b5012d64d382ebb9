/*
 * Supplies fixed error text requiring all input files to share one alignment library.
 */
package com.fentatro.valrevo.cli

object SameLibraryMessage : Function0<String> {
    override fun invoke() = "Input files must be aligned on the same library"
}
