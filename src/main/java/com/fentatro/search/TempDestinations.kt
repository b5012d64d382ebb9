package com.fentatro.search

import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.concurrent.ThreadLocalRandom

/**
 * Places for temporary files of a command: a fresh directory, either in the system temp location
 * or next to the output file, removed by its [CloseAction] or at the latest when the JVM exits.
 */
object TempDestinations {
    private val toDelete: MutableSet<Path> = Collections.synchronizedSet(LinkedHashSet())

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            val paths = synchronized(toDelete) { toDelete.toList() }
            paths.reversed().forEach { it.toFile().deleteRecursively() }
        })
    }

    /**
     * A directory for the temporary files of writing [output]: named after the output file with
     * [suffix] and a random number, in the system temp location if [useSystemTemp], else in the
     * output's folder.
     */
    @JvmStatic
    fun create(output: Path, suffix: String, useSystemTemp: Boolean): CloseAction {
        val name = output.fileName.toString() + suffix + "." + randomTag()
        val parent = if (useSystemTemp) systemTemp()
        else output.toAbsolutePath().parent ?: Paths.get(".").toAbsolutePath()
        return CloseAction(parent.resolve(name))
    }

    /** The same as [create]. */
    @JvmStatic
    fun forOutput(output: Path, suffix: String, useSystemTemp: Boolean): CloseAction =
        create(output, suffix, useSystemTemp)

    /** A directory in the system temp location named after [name] (when there is no output file). */
    @JvmStatic
    fun forName(name: String): CloseAction = CloseAction(systemTemp().resolve(name + "." + randomTag()))

    internal fun deleteOnExit(path: Path) {
        toDelete.add(path)
    }

    private fun systemTemp(): Path = Paths.get(System.getProperty("java.io.tmpdir"))

    private fun randomTag(): String = Integer.toHexString(ThreadLocalRandom.current().nextInt())
}
