package com.fentatro.search

/** An export command (e.g. exportClones), whose arguments the export specs belong to. */
abstract class Command {
    abstract val name: String
}
