/*
 * Supplies fixed error text demanding identical alignment features across all input files.
 */
package com.fentatro.valrevo.cli

object FeaturesMessage : Function0<String> {
    override fun invoke() = "Require the same features to align for all input files"
}
