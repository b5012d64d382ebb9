package com.fentatro.search

import com.fentatro.milm.LicenseErrorType
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths

/*
 * The places LicenseManager.addDefaultSources looks for a licence, in its order. Each source hands
 * what it finds to LicenseEnvelope.parse, which accepts a code ("C-", "E-") or a signed licence
 * text ("I.") and checks the signature; null means the source holds nothing.
 */

/** Text of a licence or a code: blank text counts as nothing found. */
private fun envelopeOf(text: String?): LicenseResult<LicenseEnvelope>? =
    if (text == null || text.isBlank()) null else LicenseEnvelope.parse(text)

/** The whole stream as UTF-8 text, or an error result naming [where] when it can't be read. */
private fun readEnvelope(where: String, open: () -> InputStream?): LicenseResult<LicenseEnvelope>? =
    try {
        open()?.use { envelopeOf(String(HashUtils.readAll(it), Charsets.UTF_8)) }
    } catch (e: IOException) {
        LicenseErrorType.UnknownError.asErrorOrWithMessage("Can't read the license from $where: ${e.message}")
    }

/** The environment variable `MI_LICENSE`. */
class EnvironmentLicenseSource : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? = envelopeOf(System.getenv(NAME))

    override fun toString() = "environment variable $NAME"

    companion object {
        const val NAME = "MI_LICENSE"
    }
}

/** The system property `mi.license`. */
class SystemPropertyLicenseSource : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? = envelopeOf(System.getProperty(NAME))

    override fun toString() = "system property $NAME"

    companion object {
        const val NAME = "mi.license"
    }
}

/** A file `mi.license` at the root of any class path entry (a folder given with -cp, a jar). */
class ClasspathLicenseSource : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? =
        readEnvelope(toString()) { ClassLoader.getSystemResourceAsStream(NAME) }

    override fun toString() = "class path resource $NAME"

    companion object {
        const val NAME = "mi.license"
    }
}

/** The file `mi.license` in the tool's folder of the home directory, `~/.mi/mi.license`. */
class HomeDirLicenseSource : LicenseSource {
    private val file: File? = System.getProperty("user.home")?.let { Paths.get(it, ".mi", "mi.license").toFile() }

    override fun fetch(): LicenseResult<LicenseEnvelope>? =
        if (file == null || !file.isFile) null else readEnvelope(file.path) { Files.newInputStream(file.toPath()) }

    override fun toString() = "file $file"
}

/** A licence file at a path LicenseManager chose (near the jar or in the home directory). */
class FileLicenseSource(private val file: File) : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? =
        if (!file.isFile) null else readEnvelope(file.path) { Files.newInputStream(file.toPath()) }

    override fun toString() = "file $file"
}

/** A resource bundled with [clazz], looked up by [path] (absolute when it starts with '/'). */
class ResourceLicenseSource(private val clazz: Class<*>, private val path: String) : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? = readEnvelope(toString()) { clazz.getResourceAsStream(path) }

    override fun toString() = "resource $path of ${clazz.name}"
}

/** The code stored by `activate-license` under the key `milicense`. */
class StoreLicenseSource(private val store: FileKeyValueStore) : LicenseSource {
    override fun fetch(): LicenseResult<LicenseEnvelope>? = envelopeOf(store.get(KEY))

    override fun toString() = "stored license"

    companion object {
        const val KEY = "milicense"
    }
}
