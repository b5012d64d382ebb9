/*
 * Prints the "version" subcommand's two-line report, reading build metadata for the "mitool" and
 * "milib" artifacts and joining both lines in one StringBuilder for a single println.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.fentatro.util.VersionInfo

class Version : CliktCommand(name = "version") {
    override fun run() {
        val milib = VersionInfo.getVersionInfoForArtifact("milib")
        val mitool = VersionInfo.getVersionInfoForArtifact("mitool")
        val sb = StringBuilder()
        // Only the tool line carries timestamp, branch and host; the library line shows just
        // version and revision.
        sb.append("MiTool v").append(mitool.version)
            .append(" (built ").append(mitool.timestamp)
            .append("; rev=").append(mitool.revision).append("; branch=").append(mitool.branch)
        sb.append("; host=").append(mitool.host)
        sb.append(")\n")
        // No trailing newline here, since println ends the output.
        sb.append("MiLib v").append(milib.version).append(" (rev=").append(milib.revision).append(")")
        println(sb)
    }
}
