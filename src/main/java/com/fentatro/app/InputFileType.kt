package com.fentatro.app

import java.nio.file.Path

/** Kinds of input and output files, told apart by the file name's extension. */
enum class InputFileType(private vararg val extensions: String) {
    MIC(".mic"),
    TSV(".tsv"),
    TSV_GZ(".tsv.gz"),
    CSV(".csv"),
    CSV_GZ(".csv.gz"),
    FASTQ(".fastq", ".fq", ".fastq.gz", ".fq.gz"),
    FASTA(".fasta", ".fa", ".fasta.gz", ".fa.gz"),
    YAML(".yaml", ".yml"),
    JSON(".json"),
    JSON_GZ(".json.gz");

    fun matches(path: Path): Boolean = extensions.any { path.fileName.toString().lowercase().endsWith(it) }

    override fun toString() = name.lowercase()
}

infix fun Path.matches(type: InputFileType): Boolean = type.matches(this)
