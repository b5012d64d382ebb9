package com.fentatro.search

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A temporary directory: files go in it by [resolve], sub-directories by [child]. Running the
 * action ([run], [invoke] or [cleanup]) deletes the directory with everything in it; a later
 * [resolve] or [child] creates it again.
 */
class CloseAction internal constructor(@JvmField val path: Path) : Runnable {
    private val registered = AtomicBoolean(false)

    /** The path of [name] in this directory, which is created if missing. */
    fun resolve(name: String): Path {
        ensureExists()
        return path.resolve(name)
    }

    /** A sub-directory of this one, deleted by its own cleanup or with this directory. */
    fun child(name: String): CloseAction {
        ensureExists()
        return CloseAction(path.resolve(name))
    }

    /** Deletes the directory and its content; missing files are ignored. */
    fun cleanup() {
        path.toFile().deleteRecursively()
    }

    override fun run() = cleanup()

    operator fun invoke() = cleanup()

    private fun ensureExists() {
        Files.createDirectories(path)
        // deleted at JVM exit if the caller never cleans it up
        if (registered.compareAndSet(false, true))
            TempDestinations.deleteOnExit(path)
    }

    override fun toString(): String = path.toString()
}
