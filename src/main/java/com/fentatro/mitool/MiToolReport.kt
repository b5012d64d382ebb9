/*
 * Lists what every mitool command report exposes: its command, the files it read and wrote, and a
 * version.
 */
package com.fentatro.mitool

import com.fentatro.util.Report

interface MiToolReport : Report {

    fun command(): String

    @Deprecated(
        message = "Embeds host-dependent values (e.g. resolved --threads " +
                "N) that break .mic byte-stability. Omitted from the .mic " +
                "footer; will be removed entirely in a future release."
    )
    val commandLine: String

    val inputFiles: List<String>

    val outputFiles: List<String>

    val version: String
}
