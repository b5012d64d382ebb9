/*
 * Parameter types for repertoire steps, each naming the descriptor of its command.
 */
package com.fentatro.mitool.repertoire

sealed interface RepertoireParams {
    fun command(): RepertoireCommandDescriptor<*, *>
}
