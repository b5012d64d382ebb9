package com.fentatro.search

import io.lorvivel.dto.VDJCLibraryData
import java.nio.file.Path

/** Resolves the files that gene libraries refer to, and builds libraries from their records. */
class PathResolver(private val workingDirectory: Path?) {
    /** Directory against which sequence files of a library without a file are resolved. */
    fun workingDirectory(): Path? = workingDirectory

    /** The library of [data], named [name], with all its genes; [path] is the file it was read from. */
    fun createLibrary(path: Path?, name: String, data: VDJCLibraryData): GeneLibrary {
        val library = GeneLibrary(data, name, this, path)
        for (gene in data.genes)
            GeneLibrary.createGene(library, gene)
        return library
    }

    companion object {
        /** Resolves against the current directory. */
        @JvmStatic
        fun defaultResolver() = PathResolver(Path.of("").toAbsolutePath())
    }
}
