/*
 * Each parameter type reports which command descriptor it belongs to.
 */
package com.fentatro.mitool

interface MiToolParams {

    fun command(): MiToolCommandDescriptor<*, *>
}
