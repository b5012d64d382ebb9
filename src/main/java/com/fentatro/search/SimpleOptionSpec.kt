/*
 * Like OptionSpec but without the canConsumeArg test. It holds meta, decodeAndValidate, sPrefix
 * and completion candidates.
 */
package com.fentatro.search

import kotlin.collections.emptyList

class SimpleOptionSpec<T>(
    internal val meta: String,
    internal val decodeAndValidate: (CmdArgSpec, String) -> T,
    internal val sPrefix: (T) -> String,
    internal val completionCandidates: Iterable<String>
)
{
    /**
     * Defaults completionCandidates to an empty list.
     */
    constructor(meta: String, decodeAndValidate: (CmdArgSpec, String) -> T, sPrefix: (T) -> String) :
            this(meta, decodeAndValidate, sPrefix, emptyList())

    companion object
}
