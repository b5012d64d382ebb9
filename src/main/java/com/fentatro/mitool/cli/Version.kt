/*
 * Defines a "version" subcommand that looks up build metadata for the mitool and milib artifacts
 * and prints it on two lines.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.fentatro.util.VersionInfo

class Version : CliktCommand(name = "version") {
    override fun run() {
        val milibInfo = VersionInfo.getVersionInfoForArtifact("milib")
        val mitoolInfo = VersionInfo.getVersionInfoForArtifact("mitool")
        val sb = StringBuilder()
        sb.append("MiTool v").append(mitoolInfo.version).append(" (built ").append(mitoolInfo.timestamp)
            .append("; rev=").append(mitoolInfo.revision).append("; branch=").append(mitoolInfo.branch)
        sb.append("; host=").append(mitoolInfo.host)
        sb.append(")\n")
        // The milib line reports only version and revision, unlike the fuller mitool line above
        // it.
        sb.append("MiLib v").append(milibInfo.version).append(" (rev=").append(milibInfo.revision).append(")")
        println(sb)
    }
}
