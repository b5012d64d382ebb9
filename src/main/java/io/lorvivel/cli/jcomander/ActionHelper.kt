package io.lorvivel.cli.jcomander

import com.beust.jcommander.JCommander

/**
 * Parses a command line for a set of actions and runs the chosen one. Running no command, or
 * `-h` after a command, prints the usage instead.
 */
class ActionHelper(private val actions: List<Action>) {
    /** Runs the action named by [args] and returns the exit status. */
    fun run(vararg args: String): Int {
        val commander = JCommander.newBuilder().programName("lorvivel").build()
        for (action in actions) commander.addCommand(action.command(), action.params())
        commander.parse(*args)
        val action = actions.firstOrNull { it.command() == commander.parsedCommand }
        if (action == null || action.params().help) {
            if (action == null) commander.usage() else commander.commands[action.command()]!!.usage()
            return if (action == null) 1 else 0
        }
        action.params().validate()
        action.go(this)
        return 0
    }
}
