/*
 * Builds a message naming argument specs that share a priority, grouped by priority.
 */
package com.fentatro.search

internal class PriorityConflictMessage(private val cmdObj: Command, private val commands: List<CmdArgSpec>) : () -> String {

    override fun invoke() = buildString {
        append(cmdObj.name)
        append(": ")
        // Specs a and b at priority 1 render as "[[a, b]]".
        append(commands.groupBy { it.priority }.values.filter { it.size > 1 }.map { items -> items.map { it.cmdArgName } })
        append(" have the same priority")
    }
}
