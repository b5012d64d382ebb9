/*
 * Mutable settings shared through the Clikt context; debug starts false.
 */
package com.fentatro.mitool.cli

data class MiToolConfig(var debug: Boolean = false)
