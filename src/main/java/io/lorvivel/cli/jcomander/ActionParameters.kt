package io.lorvivel.cli.jcomander

import com.beust.jcommander.Parameter

/** Parameters of an [Action]; [validate] runs after parsing. */
abstract class ActionParameters {
    @Parameter(names = ["-h", "--help"], help = true, description = "Displays help for this command")
    var help: Boolean = false

    /** Checks the parsed values; throws when they are wrong. */
    open fun validate() {}
}
