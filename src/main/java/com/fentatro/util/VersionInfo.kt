package com.fentatro.util

import java.util.Properties

/** Build details of an artifact, read from the resource /build-info.properties that the build writes. */
class VersionInfo(
    val version: String,
    val revision: String,
    val timestamp: String,
    val branch: String,
    val host: String
) {
    val shortestVersionString: String get() = "$version-$revision"

    companion object {
        @JvmStatic
        fun getVersionInfoForArtifact(name: String): VersionInfo {
            val properties = Properties()
            VersionInfo::class.java.getResourceAsStream("/build-info.properties")?.use { properties.load(it) }
            fun get(key: String) = properties.getProperty("$name.$key") ?: "unknown"
            return VersionInfo(get("version"), get("revision"), get("timestamp"), get("branch"), get("host"))
        }
    }
}
