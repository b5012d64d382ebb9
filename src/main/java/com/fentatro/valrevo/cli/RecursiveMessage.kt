/*
 * Supplies fixed error text stating that recursive allele variants are unsupported.
 */
package com.fentatro.valrevo.cli

object RecursiveMessage : Function0<String> {
    override fun invoke() = "Recursive allele variants are not supported."
}
