/*
 * Bundles one option's meta, argument test, decodeAndValidate function, sPrefix and completion
 * candidates, with an empty companion.
 */
package com.fentatro.search

class OptionSpec<T>(
    internal val meta: String,
    internal val canConsumeArg: (String) -> Boolean,
    internal val decodeAndValidate: (CmdArgSpec, String) -> T,
    internal val sPrefix: (T) -> String,
    internal val completionCandidates: Iterable<String>
)
{
    companion object
}
