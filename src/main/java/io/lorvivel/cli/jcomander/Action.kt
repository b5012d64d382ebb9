package io.lorvivel.cli.jcomander

/** A command of the tool: its name, its JCommander parameters and what it does. */
interface Action {
    /** Runs the command with the parsed and validated parameters. */
    fun go(helper: ActionHelper)

    /** Name of the command on the command line. */
    fun command(): String

    /** The object JCommander fills from the command line. */
    fun params(): ActionParameters
}
