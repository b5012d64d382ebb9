/*
 * Holds an optional cache directory. The first useDir call made while a path is set deletes and
 * recreates that directory, then each such call hands the path to the callback.
 */
package com.fentatro.search

import java.io.File
import java.nio.file.Path

object CacheDir {
    private var dir: Path? = null
    private var initialized = false

    @JvmStatic
    fun getDir(): Path? = dir

    @JvmStatic
    fun setDir(path: Path?) {
        dir = path
    }

    fun useDir(use: (Path) -> Unit) {
        val path = dir
        if (path != null) {
            // The lock keeps the wipe to a single run across threads.
            synchronized(this) {
                if (!initialized) {
                    val file: File = path.toFile()
                    file.deleteRecursively()
                    path.toFile().mkdirs()
                    initialized = true
                }
            }
            use(path)
        }
    }
}
