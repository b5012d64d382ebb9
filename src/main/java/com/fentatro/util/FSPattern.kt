package com.fentatro.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern
import kotlin.io.path.name

/**
 * Input files read together, such as R1 and R2 of one lane: one file per pattern, in the order of
 * the patterns, with the value each placeholder took in their names (placeholder name to value).
 */
data class FileGroup(val files: List<Path>, val tags: List<Pair<String, String>>)

private val placeholder = Pattern.compile("\\{\\{([^{}]*)}}")

/**
 * Expands file-name patterns such as `my_file_L{{n}}_R1.fastq.gz my_file_L{{n}}_R2.fastq.gz`:
 * each `{{NAME}}` in a file name stands for any non-empty text, and the files of each pattern's
 * directory are matched against it. Files whose placeholders took the same values form one group,
 * and every pattern must have a file for every set of values found (L001 needs both R1 and R2).
 * Groups are sorted by their values. Paths without placeholders give one group of those paths,
 * without tags.
 *
 * @throws PathPatternExpandException when the patterns have different placeholders, a
 * placeholder stands outside the file name, a pattern matches nothing or the matches do not pair
 * up
 */
fun List<Path>.parseAndRunAndCorrelateFSPattern(): List<FileGroup> {
    val patterns = map { FilePattern(it) }
    if (patterns.all { it.names.isEmpty() })
        return listOf(FileGroup(this, emptyList()))
    val names = patterns.first().names
    patterns.firstOrNull { it.names.toSet() != names.toSet() }?.let {
        throw PathPatternExpandException(
            "All file patterns must have the same placeholders: ${patterns.first().path} has $names, " +
                    "${it.path} has ${it.names}.")
    }
    // per pattern: placeholder values (in the order of names) to the matching file
    val matches = patterns.map { pattern ->
        val found = pattern.expand().mapKeys { (values, _) -> names.map { values.getValue(it) } }
        if (found.isEmpty())
            throw PathPatternExpandException("No files match ${pattern.path}.")
        found
    }
    val allValues = matches.flatMap { it.keys }.toSortedSet(listComparator())
    return allValues.map { values ->
        val files = matches.mapIndexed { i, found ->
            found[values] ?: throw PathPatternExpandException(
                "No file matches ${patterns[i].path} for " +
                        names.zip(values).joinToString { (n, v) -> "$n=$v" } + ".")
        }
        FileGroup(files, names.zip(values))
    }
}

/** A path whose file name may hold `{{NAME}}` placeholders. */
private class FilePattern(val path: Path) {
    /** Placeholder names in order of first appearance. */
    val names: List<String>
    private val regex: Pattern?

    init {
        path.parent?.let { dir ->
            if (placeholder.matcher(dir.toString()).find())
                throw PathPatternExpandException("Placeholders are allowed only in file names: $path")
        }
        val fileName = path.name
        val namesFound = mutableListOf<String>()
        val regex = StringBuilder()
        val m = placeholder.matcher(fileName)
        var last = 0
        while (m.find()) {
            val name = m.group(1)
            if (name.isEmpty())
                throw PathPatternExpandException("Empty placeholder in $path")
            regex.append(Pattern.quote(fileName.substring(last, m.start())))
            val index = namesFound.indexOf(name)
            if (index < 0) {
                namesFound += name
                regex.append("(.+?)")
            } else
                // a repeated placeholder must take the same value
                regex.append("\\").append(index + 1)
            last = m.end()
        }
        regex.append(Pattern.quote(fileName.substring(last)))
        names = namesFound
        this.regex = if (namesFound.isEmpty()) null else Pattern.compile(regex.toString())
    }

    /** Files of the directory that match, by the values their placeholders took. */
    fun expand(): Map<Map<String, String>, Path> {
        val dir: Path? = path.parent
        val result = mutableMapOf<Map<String, String>, Path>()
        Files.list(dir ?: Paths.get(".")).use { files ->
            for (file in files.iterator()) {
                val m = regex!!.matcher(file.name)
                if (!m.matches() || Files.isDirectory(file)) continue
                result[names.indices.associate { names[it] to m.group(it + 1) }] =
                    dir?.resolve(file.name) ?: Paths.get(file.name)
            }
        }
        return result
    }
}
