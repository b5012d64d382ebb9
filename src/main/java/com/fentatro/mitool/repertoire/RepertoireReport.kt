/*
 * Shared shape of step reports; unlike RepertoireParams, command() returns a plain string.
 */
package com.fentatro.mitool.repertoire

import com.fentatro.util.Report

interface RepertoireReport : Report {
    fun command(): String
    val version: String
    val inputFiles: List<String>
    val outputFiles: List<String>
}
