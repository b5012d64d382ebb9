/*
 * Supplies a fixed error text requiring every base gene in the library.
 */
package com.fentatro.valrevo.cli

object BaseGenesMessage : Function0<String> {
    override fun invoke() = "All base genes must be presented in the library"
}
