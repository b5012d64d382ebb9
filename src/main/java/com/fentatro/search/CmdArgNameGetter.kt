/*
 * Function object that maps a CmdArgSpec to its cmdArgName string.
 */
package com.fentatro.search

object CmdArgNameGetter : Function1<CmdArgSpec, String> by {
    it.cmdArgName
}
