/*
 * Supplies a label made of the command's name followed by ": cmd args".
 */
package com.fentatro.search

internal class CmdArgsLabel(private val cmdObj: Command) : () -> String {
    override fun invoke(): String = "${cmdObj.name}: cmd args"
}
