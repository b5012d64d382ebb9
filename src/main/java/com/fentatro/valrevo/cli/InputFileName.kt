/*
 * Renders an indexed input file by reading the command's inputFiles at the same index, ignoring
 * the carried value.
 */
package com.fentatro.valrevo.cli

import com.fentatro.search.InputFile

class InputFileName(private val alleles: CommandFindAlleles) : Function1<IndexedValue<InputFile>, CharSequence> {
    override fun invoke(v: IndexedValue<InputFile>) = alleles.inputFiles[v.index].toString()
}
